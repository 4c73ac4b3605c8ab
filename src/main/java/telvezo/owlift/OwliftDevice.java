/*
 * Bundles a video function and an optional audio capture into one UsbCapture and forwards control
 * calls to it, rethrowing each UsbException as an OwliftException.
 */
package telvezo.owlift;

import telvezo.usb.UsbCapture;
import telvezo.usb.UsbException;

/**
 * 
 * <p>Capture from an OWLIFT video function and optional audio function</p>
 *
 */
public class OwliftDevice {

	private UsbCapture usbDevice;

	public OwliftDevice(VideoFunction uvc, OwliftAudio mic) throws OwliftException {
		// A video function is required; a null mic is passed on as a null audio source.
		if (uvc == null)
			throw new IllegalArgumentException();
		try {
			usbDevice = new UsbCapture(uvc.getUsbFunction(), mic == null ? null : mic.getUsbAudio());
		} catch (UsbException e) {
			throw new OwliftException(e);
		}
	}

	public OwliftDevice(VideoFunction uvc) throws OwliftException {
		this(uvc, null);
	}

	public boolean isOpen() {
		return usbDevice.isOpen();
	}

	/**
	 * Errors from start surface as an OwliftException that keeps the UsbException's code.
	 */
	public void start() throws OwliftException {
		try {
			usbDevice.start();
		} catch (UsbException e) {
			throw new OwliftException(e);
		}
	}

	/**
	 * Calls through with no try, so it raises no OwliftException.
	 */
	public void stop() {
		usbDevice.stop();
	}

	public void setFrameRate(int fr) throws OwliftException {
		try {
			usbDevice.setFrameRate(fr);
		} catch (UsbException e) {
			throw new OwliftException(e);
		}
	}

	public void setBrightness(int br) throws OwliftException {
		try {
			usbDevice.setBrightness(br);
		} catch (UsbException e) {
			throw new OwliftException(e);
		}
	}

	public void setFlag(boolean flag) throws OwliftException {
		try {
			usbDevice.setFlag(flag);
		} catch (UsbException e) {
			throw new OwliftException(e);
		}
	}

	public void setPath(String path) throws OwliftException {
		try {
			usbDevice.setPath(path);
		} catch (UsbException e) {
			throw new OwliftException(e);
		}
	}
}
