/*
 * Gathers the output path, buffer count, frame-rate cap and sound switch in fields. start() then
 * checks them and passes them, with the video function's handle and a sound handle, to
 * UsbJNI.recorderStart. The handle the driver returns marks the recording open until stop().
 * Settings changed while recording reach the driver only at the next start.
 */
package telvezo.usb;

/**
 * Records the frames of a streaming UVC function, with the PCM of a sound source, into a file. The
 * driver writes each frame as the stream delivers it (uncompressed frames in the host's colour
 * format) and each PCM block the source captures.
 */
public class FileRecorder {

	private final UvcCallback video;
	private final StreamInfo audio;
	private String outputFile;
	private int bufferCount = 4;
	/**
	 * Stays 0 until setMaxFrameRate, so by default every frame is written.
	 */
	private int frameRate;
	private boolean soundEnabled = true;
	private long handle;

	/** audio may be null for a silent recording. */
	public FileRecorder(UvcCallback video, StreamInfo audio) {
		if (video == null)
			throw new IllegalArgumentException();
		this.video = video;
		this.audio = audio;
	}

	UvcCallback getVideo() {
		return video;
	}

	public void setOutputFile(String path) {
		outputFile = path;
	}

	/** Frames the driver may hold while the file is being written; more are dropped. */
	public void setBufferCount(int count) {
		if (count < 1)
			throw new IllegalArgumentException();
		bufferCount = count;
	}

	/** At most this many frames a second are written; 0 writes every frame. */
	void setMaxFrameRate(int fps) {
		frameRate = fps;
	}

	void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public boolean isOpen() {
		return handle != 0;
	}

	public void start() throws UsbException {
		// Checks run in this order, so a running recording reports RECORDING_STARTED even when the
		// stream has since stopped.
		if (handle != 0)
			throw new UsbException(ErrorCode.RECORDING_STARTED);
		if (outputFile == null)
			throw new UsbException(ErrorCode.FILE_NOT_OPENED);
		if (!video.isStreaming())
			throw new UsbException(ErrorCode.STREAMING_NOT_STARTED);
		long audioHandle = 0;
		int rate = 0, channels = 0, bits = 0;
		// With sound off, or a source of another type, audioHandle stays 0.
		if (soundEnabled && audio instanceof AudioCapture)
			audioHandle = ((AudioCapture) audio).getNativeHandle();
		else if (soundEnabled && audio instanceof UsbInterface)
			audioHandle = ((UsbInterface) audio).getHandle();
		// The format is read whenever the source implements FormatInfo, even with sound off;
		// otherwise all three values stay 0.
		if (audio instanceof FormatInfo) {
			rate = ((FormatInfo) audio).getSampleRate();
			channels = ((FormatInfo) audio).getChannelCount();
			bits = ((FormatInfo) audio).getPcmEncoding();
		}
		final long[] handles = new long[1];
		UsbJNI.recorderStart(handles, outputFile, video.getHandle(), audioHandle, rate, channels, bits,
				bufferCount, frameRate);
		// isOpen depends on the driver writing a nonzero handle here.
		handle = handles[0];
	}

	public void stop() {
		if (handle != 0)
			UsbJNI.recorderStop(handle);
		// The handle is zeroed either way, so stop() may be called again, or before start.
		handle = 0;
	}
}
