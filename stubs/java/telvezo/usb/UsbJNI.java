package telvezo.usb;

/**
 * Stand-in for the native USB driver library: no USB device and no native driver exist here, so the
 * natives are Java methods over stand-in devices (UVC cameras, a thermal camera, a UAC microphone).
 */
public final class UsbJNI {
	// video and host natives (usbv)

	// audio and image natives (usba)
}
