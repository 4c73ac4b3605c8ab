/*
 * Narrows FileRecorder to an AudioCapture source and adds checks that throw UsbException. The
 * video function must be open when the capture is built, and the path and sound switch may change
 * only while nothing is recorded. The frame-rate cap may change at any time but reaches the driver
 * only at the next start; brightness goes to the camera at once.
 */
package telvezo.usb;

/**
 * Records a UVC function with the host microphone into a file, with the frame rate, brightness and
 * sound switch set on the capture.
 */
public final class UsbCapture extends FileRecorder {

	public UsbCapture(UvcCallback video, AudioCapture audio) throws UsbException {
		super(video, audio);
		if (!video.isOpened())
			throw new UsbException(ErrorCode.INVALID_CALLING_SEQUENCE);
	}

	public void setPath(String path) throws UsbException {
		if (isOpen())
			throw new UsbException(ErrorCode.FILE_ALREADY_OPENED);
		setOutputFile(path);
	}

	public void setFrameRate(int fps) throws UsbException {
		// 0 is allowed and means no cap; only negative values are refused.
		if (fps < 0)
			throw new UsbException(ErrorCode.INVALID_VALUE);
		setMaxFrameRate(fps);
	}

	/** Sets the camera's brightness control. */
	public void setBrightness(int brightness) throws UsbException {
		final UvcCallback.Unit pu = getVideo().getProcessingUnit();
		// A missing unit or control reports UNSUPPORTED_OPERATION; a control that is present but
		// read-only throws the same from setValue.
		final UvcCallback.Control c = pu == null ? null : pu.getControl(UvcCallback.ProcessingControl.BRIGHTNESS);
		if (c == null)
			throw new UsbException(ErrorCode.UNSUPPORTED_OPERATION);
		c.setValue(brightness);
	}

	/** Whether the sound is recorded. */
	public void setFlag(boolean sound) throws UsbException {
		if (isOpen())
			throw new UsbException(ErrorCode.RECORDING_STARTED);
		setSoundEnabled(sound);
	}
}
