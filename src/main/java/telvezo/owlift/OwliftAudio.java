/*
 * Thin adapter over AudioCapture that turns its UsbException into OwliftException and hands
 * captured buffers to an AudioListener. start stores the listener and then starts capture with an
 * inner callback, which wraps each buffer and forwards data and errors to whichever listener was
 * stored last.
 */
package telvezo.owlift;

import telvezo.usb.AudioCapture;
import telvezo.usb.UsbException;

/**
 * 
 * <p>Audio capture from an OWLIFT device</p>
 *
 */
public class OwliftAudio {

	private AudioListener listener;
    private AudioCapture usbAudio;

    public OwliftAudio() throws OwliftException {
        try {
            usbAudio = new AudioCapture();
        } catch (UsbException e) {
            throw new OwliftException(e);
        }
    }

    AudioCapture getUsbAudio() {
        return usbAudio;
    }

    public int getChannelCount() {
        return usbAudio.getChannelCount();
    }

    public int getSampleRate() {
        return usbAudio.getSampleRate();
    }

    /**
     * Returns bytes per sample as reported by the capture.
     */
    public int getSubSampling() {
        return usbAudio.getBytesPerSample();
    }

    /**
     * Returns the capture's PCM encoding value, not a volume level.
     */
    public int getVolume() {
        return usbAudio.getPcmEncoding();
    }

    public boolean isMuted() {
        return usbAudio.isMuted();
    }

    public void setMuted(boolean mute) {
        usbAudio.setMuted(mute);
    }

    /**
     * Reports the capture's alternate-source flag; setRecording sets the same flag.
     */
    public boolean isRecording() {
        return usbAudio.isUseAltSource();
    }

    public void setRecording(boolean recording) {
        usbAudio.setUseAltSource(recording);
    }

    public void stopCapture() {
        usbAudio.stop();
    }

    public void start(final int sr, final int ch, final int subsamp, final AudioListener l) throws OwliftException {
        try {
            // Set before starting so that the first callback already finds the listener.
            listener = l;
            usbAudio.start(sr, ch, subsamp, new AudioCallback());
        } catch (UsbException e) {
            throw new OwliftException(e);
        }
    }

    public static final class AudioBuffer {
        private AudioCapture.AudioBuffer usbBuffer;

        private AudioBuffer(AudioCapture.AudioBuffer buf) {
            usbBuffer = buf;
        }

        public int getSize() {
            return usbBuffer.getLength();
        }

        public byte[] getData() {
            return usbBuffer.getData();
        }
    }

    private class AudioCallback implements AudioCapture.CaptureListener {

        @Override
        public void onData(AudioCapture.AudioBuffer usbBuffer) throws UsbException {
			// Each buffer is wrapped in a new AudioBuffer whose size and data read through to the
			// capture's buffer.
			final AudioBuffer buf = new AudioBuffer(usbBuffer);
            try {
                listener.onData(buf);
            } catch (OwliftException e) {
                // A listener's OwliftException goes back to the capture as a UsbException that
                // carries the same error code.
                throw new UsbException(e.getUsbCode());
            }
        }

        @Override
        public void onError(Throwable error) {
            listener.onError(error);
        }
    }

    public interface AudioListener {
        public void onData(AudioBuffer buf) throws OwliftException;

        public void onError(Throwable error);
    }
}
