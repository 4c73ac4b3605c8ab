/*
 * Wraps an Android USB device. The constructor builds one function wrapper for each video or audio
 * control interface of a requested type. open() hands the connection's descriptor to the driver,
 * then opens every function against the returned device handle. close() undoes this: functions
 * first, then the driver handle, then the connection. A handle of 0 means closed, and bus, address
 * and id are parsed from the device name.
 */
package telvezo.usb;

import android.app.Service;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;
import java.util.Set;

/**
 * An attached USB device with the video and audio functions the host opens on it.
 */
public final class UsbDevice {

	public static class DeviceList extends ArrayList<UsbDevice> {
		private static final long serialVersionUID = 1L;

		public DeviceList(int capacity) {
			super(capacity);
		}

		/** A new list of the devices that have a function of the given type. */
		public DeviceList filter(MediaType type) {
			// A new list of the same capacity; this list is left unchanged.
			final DeviceList list = new DeviceList(size());
			for (UsbDevice dev : this)
				if (dev.hasClass(type))
					list.add(dev);
			return list;
		}
	}

	private final android.hardware.usb.UsbDevice device;
	private final UsbInterface.InterfaceList interfaces = new UsbInterface.InterfaceList(2);
	private UsbDeviceConnection connection;
	private long handle;

	UsbDevice(android.hardware.usb.UsbDevice dev, Set<MediaType> types) {
		device = dev;
		// Control interfaces become functions; streaming ones (subclass 2) belong to them.
		for (int i = 0; i < dev.getInterfaceCount(); i++) {
			final android.hardware.usb.UsbInterface itf = dev.getInterface(i);
			if (itf.getInterfaceSubclass() == 2)
				continue;
			// Interfaces of other classes, or of types not requested, are skipped, so a device can
			// end up with no functions.
			if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO && types.contains(MediaType.VIDEO))
				interfaces.add(new UvcCallback(this, itf.getId()));
			else if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && types.contains(MediaType.AUDIO))
				interfaces.add(new UsbAudioInterface(this, itf.getId()));
		}
	}

	android.hardware.usb.UsbDevice getUsbDevice() {
		return device;
	}

	public String getDeviceName() {
		return device.getDeviceName();
	}

	public int getVendorId() {
		return device.getVendorId();
	}

	public int getProductId() {
		return device.getProductId();
	}

	/** The bus number, from the device name /dev/bus/usb/BBB/AAA; -1 when it has another form. */
	public int getBusNumber() {
		return namePart(2);
	}

	public int getAddress() {
		return namePart(1);
	}

	public int getDeviceId() {
		// For example, bus 1 and address 2 give 1002.
		return getBusNumber() * 1000 + getAddress();
	}

	private int namePart(int fromEnd) {
		// For example, /dev/bus/usb/001/002 splits into parts whose last is "002" and second to
		// last is "001", which parse to address 2 and bus 1.
		final String[] parts = getDeviceName().split("/");
		try {
			return Integer.parseInt(parts[parts.length - fromEnd]);
		} catch (RuntimeException ex) {
			return -1;
		}
	}

	/** The bus speed the driver reports (libusb codes, 3 = high speed); -1 when not open. */
	public int getSpeed() {
		return handle == 0 ? -1 : UsbJNI.getSpeed(handle);
	}

	public UsbInterface.InterfaceList getInterfaces() {
		return interfaces;
	}

	public boolean hasClass(MediaType type) {
		for (UsbInterface itf : interfaces)
			if (itf.getType() == type)
				return true;
		return false;
	}

	public boolean isOpen() {
		return handle != 0;
	}

	int getFileDescriptor() {
		return connection == null ? -1 : connection.getFileDescriptor();
	}

	void open(UsbDeviceConnection conn) throws UsbException {
		final long[] handles = new long[1];
		UsbJNI.openDevice(handles, conn.getFileDescriptor(), getDeviceName(), getVendorId(), getProductId());
		// The connection is stored before the functions open, so the close() in the catch also
		// closes it.
		connection = conn;
		handle = handles[0];
		try {
			for (UsbInterface itf : interfaces)
				itf.open(handle);
		} catch (UsbException ex) {
			close();
			throw ex;
		}
	}

	void close() {
		// Each function releases its own handle before the device handle goes.
		for (UsbInterface itf : interfaces)
			itf.stopAll();
		if (handle != 0)
			UsbJNI.closeDevice(handle);
		// Handle and connection are zeroed, so a second close() does nothing more.
		handle = 0;
		if (connection != null)
			connection.close();
		connection = null;
	}

	/** The number of streams the driver may run at once on this device. */
	public void setStreamCount(int count) {
		UsbJNI.setStreamCount(handle, count);
	}

	/** The transfer timeout in seconds; 0 waits without limit. */
	void setTimeout(int timeout) {
		UsbJNI.setTimeout(handle, timeout);
	}

	void setBilling(boolean paid) {
		UsbJNI.setBilling(handle, paid);
	}

	void syncCloud(byte[] data, String id, Service serv) {
		UsbJNI.syncCloud(handle, data, id);
	}

	@Override
	public String toString() {
		return getDeviceName();
	}
}
