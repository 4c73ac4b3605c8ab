/*
 * Base of the function wrappers. UsbDevice.open calls open(deviceHandle), which gets the interface
 * handle from the subclass through queryDevice and then has it parse descriptors. releaseHandle
 * frees the handle through releaseResource and zeroes it, so a second call does nothing.
 */
package telvezo.usb;

import java.util.ArrayList;

/**
 * One function (interface) of a USB device. Its driver handle is queried when the device is opened
 * and stays valid until releaseHandle().
 */
public abstract class UsbInterface {

	public static class InterfaceList extends ArrayList<UsbInterface> {
		private static final long serialVersionUID = 1L;

		public InterfaceList(int capacity) {
			super(capacity);
		}
	}

	private final int number;
	private long handle;

	UsbInterface(UsbDevice dev, int ifNum) {
		// The device itself is not kept; only the interface number is.
		number = ifNum;
	}

	public abstract MediaType getType();

	/** Stops all transfers and releases the handle. */
	abstract void stopAll();

	/** Fills longs[0] with the handle of interface ifNum of the opened device h. */
	protected abstract void queryDevice(long[] longs, long h, int ifNum) throws UsbException;

	protected abstract void releaseResource(long h);

	protected abstract void parseDescriptors() throws UsbException;

	protected final long getHandle() {
		return handle;
	}

	void open(long deviceHandle) throws UsbException {
		final long[] longs = new long[1];
		queryDevice(longs, deviceHandle, number);
		handle = longs[0];
		// Runs after the handle is stored, because subclasses read through getHandle().
		parseDescriptors();
	}

	void releaseHandle() {
		if (handle != 0)
			releaseResource(handle);
		handle = 0;
	}
}
