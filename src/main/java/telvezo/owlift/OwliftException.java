/*
 * Checked exception that wraps a UsbException, takes its error code's text as the message and maps
 * that code to an OwliftError on request.
 */
package telvezo.owlift;

import telvezo.usb.ErrorCode;
import telvezo.usb.UsbException;

public class OwliftException extends Exception {
	private static final long serialVersionUID = 1L;

	private UsbException usbError;

	OwliftException(UsbException error) {
        super(error.getErrorCode().toString());
        usbError = error;
    }

    public OwliftError getError() {
        return OwliftError.fromUsbCode(usbError.getErrorCode());
    }

    ErrorCode getUsbCode() {
        return usbError.getErrorCode();
    }
}
