/*
 * Carries an ErrorCode and uses that code's text as the exception message, so callers branch on
 * getErrorCode.
 */
package telvezo.usb;

public class UsbException extends Exception {
	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public UsbException(ErrorCode code) {
		super(code.toString());
		errorCode = code;
	}

	public UsbException(ErrorCode code, Throwable cause) {
		super(code.toString(), cause);
		errorCode = code;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
