/*
 * Records from the microphone with Android's AudioRecord on a background thread, gives each filled
 * buffer to a CaptureListener, and then passes the same bytes to native code through a handle
 * obtained in the constructor. start first opens a throwaway AudioRecord only to learn the rate,
 * channel count and sample size the platform accepts. It stores those values, hands them to native
 * code, and then launches the thread, which builds its own recorder from them. stop ends the
 * thread before releasing the handle, and after that start and setMuted throw
 * IllegalStateException.
 */
package telvezo.usb;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class AudioCapture implements StreamInfo, FormatInfo {

	/**
	 * Zero once released; releaseNative resets it, so a later stop or finalize does not call
	 * UsbJNI.r a second time.
	 */
	private long nativeHandle;
	
	private int bufferSize, sampleRate, channelCount, bytesPerSample;
	private CaptureListener listener;
	/**
	 * Written by the caller in start and stopRecordingThread and read by the recording thread on
	 * every pass; volatile so the loop sees the change.
	 */
	private volatile boolean running;
	private boolean muted, useAltSource;
	private RecordingThread recordingThread;

	public AudioCapture() throws UsbException {
		long[] handles = new long[1] ;
		UsbJNI.a(handles);
		nativeHandle = handles[0];
	}

	long getNativeHandle() {
		return nativeHandle;
	}

	@Override
	protected void finalize() {
		releaseNative();
	}

	private void releaseNative() {
		if (nativeHandle != 0)
			UsbJNI.r(nativeHandle);
		nativeHandle = 0;
	}

	@Override
	public int getSampleRate() {
		return sampleRate;
	}

	@Override
	public int getChannelCount() {
		return channelCount;
	}

	@Override
	public int getBytesPerSample() {
		return bytesPerSample;
	}

	@Override
	public int getPcmEncoding() {
		return UsbUtil.toPcmEncoding(bytesPerSample);
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		if (nativeHandle == 0)
			throw new IllegalStateException();
		UsbJNI.i(nativeHandle, muted);
		this.muted = muted;
	}

	public boolean isUseAltSource() {
		return useAltSource;
	}

	/**
	 * Read only when an AudioRecord is built, so a change takes effect at the next start.
	 */
	public void setUseAltSource(boolean useAltSource) {
		this.useAltSource = useAltSource;
	}

	public void start(int freq, int channels, int subSampling, CaptureListener cb) throws UsbException {
		if (nativeHandle == 0)
			throw new IllegalStateException();
		bufferSize = AudioRecord.getMinBufferSize(freq, UsbUtil.toInChannelConfig(channels),
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRec = new AudioRecord(
				useAltSource ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC, freq,
				UsbUtil.toInChannelConfig(channels), AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		final int actualRate, actualChans, actualEnc;
		try {
			actualRate = audioRec.getSampleRate();
			actualChans = UsbUtil.fromInChannelConfig(audioRec.getChannelConfiguration());
			actualEnc = UsbUtil.bytesPerSample(audioRec.getAudioFormat());
		} finally {
			audioRec.release();
		}
		// Stored before the thread starts, because the thread's recorder is built from these
		// fields.
		sampleRate = actualRate;
		channelCount = actualChans;
		bytesPerSample = actualEnc;
		UsbJNI.a(nativeHandle, bufferSize, actualRate, actualChans, actualEnc);
		listener = cb;
		running = true;
		recordingThread = new RecordingThread();
		recordingThread.start();
	}

	/**
	 * Clearing running first and then interrupting ends the loop even during its sleep. The join
	 * means that, by the time stop calls releaseNative, the thread has made its last UsbJNI.b call
	 * with the handle.
	 */
	private void stopRecordingThread() {
		running = false;
		if (recordingThread != null) {
			recordingThread.interrupt();
			try {
				recordingThread.join();
			} catch (Exception ex) {
				// Ignore.
			}
			recordingThread = null;
		}
	}

	public void stop() {
		stopRecordingThread();
		releaseNative();
	}

	public interface CaptureListener {
		void onData(AudioBuffer buf) throws UsbException;
		void onError(Throwable ex);
	}

	/**
	 * One instance is reused for every read, so its array is overwritten by the next read; only
	 * the first getLength bytes are valid.
	 */
	public static final class AudioBuffer {
		private AudioBuffer(int bufSize) {
			data = new byte[bufSize];
			length = bufSize;
		}
		public int getLength() {
			return length;
		}
		public byte[] getData() {
			return data;
		}
		private byte[] data;
		private int length;
	}

	private class RecordingThread extends Thread {
		@Override
		public void run() {
			AudioRecord audioRec = null;
			try {
				audioRec = new AudioRecord(
						useAltSource ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC, sampleRate,
						UsbUtil.toInChannelConfig(channelCount), getPcmEncoding(), bufferSize);
				final AudioBuffer buf = new AudioBuffer(bufferSize);
				audioRec.startRecording();
				while (running) {
					final int sz = audioRec.read(buf.data, 0, buf.data.length);
					// A negative result is an AudioRecord error code: it ends the loop, and the catch
					// reports it. Sleeping 10 ms avoids a busy loop while no data arrives.
					if (sz < 0)
						throw new IllegalStateException("AudioRecord read error " + sz);
					if (sz == 0) {
						Thread.sleep(10);
					} else {
						// The listener sees the buffer before the native call. If onData throws,
						// UsbJNI.b is skipped for that buffer and the loop ends through the catch.
						buf.length = sz;
						if (listener != null)
							listener.onData(buf);
						UsbJNI.b(nativeHandle, buf.data, sz);
					}
				}
			} catch (Throwable ex) {
				// Failures after stop has cleared running are not reported, and interrupts never
				// are.
				if (running && listener != null && !(ex instanceof InterruptedException))
					listener.onError(ex);
			} finally {
				if (audioRec != null) {
					try {
						audioRec.release();
					} catch (Exception ex2) {
						// Ignore.
					}
				}
			}
		}
	}

}
