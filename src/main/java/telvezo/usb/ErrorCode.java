/*
 * Each constant carries a fixed message that toString returns, and UsbException uses that text as
 * its message, so code should compare constants rather than text.
 */
package telvezo.usb;

/**
 * Error codes of the USB library. OwliftError maps these by constant name, so the names match it.
 */
public enum ErrorCode {
	/**
	 * These three constants differ only in the number shown in their text.
	 */
	FATAL("Fatal (1)"),
	FATAL_11("Fatal (11)"),
	FATAL_12("Fatal (12)"),
	UNSUPPORTED_OPERATION("Unsupported operation"),
	USB_SERVICE_NOT_AVAILABLE("USB Service is not available"),
	NO_DEVICE_FOUND("No device was found"),
	NO_DEVICE_SELECTED("No device was selected"),
	FAILED_OPEN_DEVICE("Failed to open device"),
	USB_TRANSFER_ERROR("USB transfer error"),
	INVALID_VIDEO_STREAM_PACKET("Invalid video stream packet"),
	SHORT_PACKET("Short packet"),
	NO_MEMORY("No enough memory"),
	UNSUPPORTED_MACHINE("Unsupported machine"),
	STOPPED("Stopped"),
	INVALID_VALUE("Invalid value"),
	FILE_ALREADY_OPENED("File is already opened"),
	FILE_NOT_OPENED("File is not opened"),
	INVALID_FRAME_SIZE("Invalid frame size"),
	ERROR_IN_DRIVER("Error in driver"),
	INVALID_CALLING_SEQUENCE("Invalid calling sequence"),
	INVALID_XFER_TYPE("Invalid transfer type"),
	INVALID_VID_PID("Invalid device"),
	CANNOT_USE_CODEC("Cannot use Codec"),
	ERROR_DECODE("Failed to decode"),
	ERROR_FILEIO("Error at file I/O"),
	INVALID_DEVICE_CONFIG("Invalid device configuration"),
	INTERRUPTED("Interrupted"),
	/**
	 * Two constants share one text, so only the constant tells them apart.
	 */
	ERROR_OUT_OF_PERIOD1("Out of period"),
	ERROR_OUT_OF_PERIOD2("Out of period"),
	UNSUPPORTED_DEVICE("Unsupported device"),
	TOO_SMALL_BUFFER_SIZE("Too small buffer size"),
	FAILED_GET_USB_DESCRIPTOR("Failed to get descriptors"),
	STREAMING_STARTED("Streaming started"),
	STREAMING_NOT_STARTED("Streaming is not yet started"),
	RECORDING_STARTED("Recording started"),
	ENCODING_STARTED("Encoding started"),
	DEVICE_DISCONNECTED("Device was disconnected"),
	CAPTURING_STARTED("Capturing started"),
	STILL_IMAGE_CAPTURE_NOT_SUPPORTED("Still Image Capture is not supported"),
	DECODING_DISABLED("Decoding is disabled"),
	INVALID_JPEG_FORMAT("Invalid jpeg format"),
	RECORD_SIZE_OVER("record size over");

	private final String message;

	ErrorCode(String message) {
		this.message = message;
	}

	/**
	 * The message replaces the name here, so NO_MEMORY prints as "No enough memory", while name()
	 * and valueOf still use the constant name.
	 */
	@Override
	public String toString() {
		return message;
	}
}
