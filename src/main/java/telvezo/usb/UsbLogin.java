/*
 * Keeps one host per process behind open() and close(), and a map from device name to UsbDevice
 * wrapper that getDevices brings in line with UsbManager's list on every call. openDevice polls
 * that list until a selector picks a device, checks permission, and opens the device with a
 * UsbManager connection; releaseDevices and stop close what is open. The media type set decides
 * which interfaces new wrappers get. Colour format and key calls go straight to UsbJNI, and the
 * record colour format is cached here.
 */
package telvezo.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The USB host of the process: lists the attached devices of android.hardware.usb.UsbManager,
 * wraps their video and audio functions, opens the chosen ones and hands them to the driver.
 */
public final class UsbLogin implements VideoEncoder {

	public interface DeviceSelector {
		/** Picks one of the listed devices, or null. */
		UsbDevice select(UsbDevice.DeviceList devices);
	}

	/** The recording format settings. */
	public static final class ColorSpec {
		private ColorFormat colorFormat;

		ColorSpec(ColorFormat colorFormat) {
			this.colorFormat = colorFormat;
		}

		public ColorFormat getColorFormat() {
			return colorFormat;
		}

		public void setColorFormat(ColorFormat colorFormat) {
			this.colorFormat = colorFormat;
		}
	}

	/**
	 * The pause between listings in openDevice.
	 */
	private static final long POLL_MSEC = 100;

	/**
	 * Read and written only under the class lock, in open() and close().
	 */
	private static UsbLogin instance;

	private final UsbManager usbManager;
	private final Toggle options = new Toggle();
	/**
	 * addMediaType only adds, so VIDEO is never removed.
	 */
	private final Set<MediaType> mediaTypes = EnumSet.of(MediaType.VIDEO);
	/**
	 * Keyed by device name, the key of UsbManager's own device map.
	 */
	private final Map<String, UsbDevice> devices = new HashMap<String, UsbDevice>();
	private ColorFormat recordFormat;

	private UsbLogin(Context ctx) throws UsbException {
		// The host outlives activities, so it keeps the application's service.
		final Context app = ctx.getApplicationContext();
		usbManager = (UsbManager) (app != null ? app : ctx).getSystemService(Context.USB_SERVICE);
		if (usbManager == null)
			throw new UsbException(ErrorCode.USB_SERVICE_NOT_AVAILABLE);
	}

	/** The host of the process; close() ends it, and the next call makes a new one. */
	public static synchronized UsbLogin open(Context ctx) throws UsbException {
		if (instance == null)
			instance = new UsbLogin(ctx);
		return instance;
	}

	/** Starts the driver. */
	public void initialize() {
		UsbJNI.hostStart();
		// The log call sits inside an assert, so it runs only when assertions are enabled.
		assert UsbUtil.logDebug(options, "host started");
	}

	/** Closes the opened devices and stops the driver. */
	public void stop() {
		releaseDevices();
		UsbJNI.hostStop();
	}

	public void close() {
		stop();
		synchronized (UsbLogin.class) {
			// Another host made after this one was closed is left in place.
			if (instance == this)
				instance = null;
		}
	}

	public Toggle getOptions() {
		return options;
	}

	/** Devices with functions of this type are listed too (video ones always are). */
	public synchronized void addMediaType(MediaType type) {
		// Closed devices are wrapped again with the new type at the next listing.
		if (mediaTypes.add(type))
			for (Iterator<UsbDevice> it = devices.values().iterator(); it.hasNext();)
				if (!it.next().isOpen())
					it.remove();
	}

	/** The attached devices that have a function of the host's media types. */
	public synchronized UsbDevice.DeviceList getDevices() {
		final Map<String, android.hardware.usb.UsbDevice> attached = usbManager.getDeviceList();
		// Wrappers of detached devices are closed and dropped; the others are kept, so a device
		// keeps its identity from one listing to the next.
		for (String name : devices.keySet().toArray(new String[0]))
			if (!attached.containsKey(name))
				devices.remove(name).close();
		final UsbDevice.DeviceList list = new UsbDevice.DeviceList(attached.size());
		for (android.hardware.usb.UsbDevice dev : attached.values()) {
			UsbDevice wrapper = devices.get(dev.getDeviceName());
			if (wrapper == null) {
				// A new wrapper takes the media types as they are now; later addMediaType calls
				// rewrap only closed devices.
				wrapper = new UsbDevice(dev, mediaTypes);
				devices.put(dev.getDeviceName(), wrapper);
			}
			// Wrappers without functions stay in the map but are not listed, so they are not
			// rebuilt on every call.
			if (!wrapper.getInterfaces().isEmpty())
				list.add(wrapper);
		}
		return list;
	}

	/**
	 * ctx is the caller's context; the permission is checked, not requested. Waits up to timeoutMSec for a device the selector picks, then opens it. Throws
	 * NO_DEVICE_FOUND when no device was listed, NO_DEVICE_SELECTED when the selector picked none,
	 * FAILED_OPEN_DEVICE when USB permission is missing or the device can't be opened.
	 */
	public UsbDevice openDevice(Context ctx, long timeoutMSec, DeviceSelector selector) throws UsbException {
		// With timeoutMSec 0 the list is still read, and offered to the selector, once.
		final long deadline = System.currentTimeMillis() + timeoutMSec;
		UsbDevice dev;
		boolean found;
		for (;;) {
			final UsbDevice.DeviceList list = getDevices();
			found = !list.isEmpty();
			// The selector only ever sees non-empty lists.
			dev = found ? selector.select(list) : null;
			if (dev != null || System.currentTimeMillis() >= deadline)
				break;
			try {
				Thread.sleep(POLL_MSEC);
			} catch (InterruptedException ex) {
				throw new UsbException(ErrorCode.INTERRUPTED);
			}
		}
		if (dev == null)
			throw new UsbException(found ? ErrorCode.NO_DEVICE_SELECTED : ErrorCode.NO_DEVICE_FOUND);
		// Holding the host lock keeps two callers from opening the same wrapper twice; an already
		// open device is returned as it is.
		synchronized (this) {
			if (!dev.isOpen()) {
				if (!usbManager.hasPermission(dev.getUsbDevice()))
					throw new UsbException(ErrorCode.FAILED_OPEN_DEVICE);
				final UsbDeviceConnection conn = usbManager.openDevice(dev.getUsbDevice());
				if (conn == null)
					throw new UsbException(ErrorCode.FAILED_OPEN_DEVICE);
				dev.open(conn);
				assert UsbUtil.logDebug(options, "opened " + dev);
			}
		}
		return dev;
	}

	/** Stops and closes every opened device. */
	public synchronized void releaseDevices() {
		// Wrappers stay in the map, closed, and the next listing reuses them.
		for (UsbDevice dev : devices.values())
			if (dev.isOpen())
				dev.close();
	}

	/** The key the driver checks devices with. */
	public void setKey(byte[] key) {
		UsbJNI.setKey(key);
	}

	/** Signs in to the driver's licence service. */
	public boolean authenticate(String name, String pass) {
		return UsbJNI.authenticate(name, pass);
	}

	/** The encoder's own colour format. */
	public ColorFormat getColorFormat() {
		return ColorFormat.fromCode(UsbJNI.getEncoderColorFormat());
	}

	public synchronized ColorSpec getColorSpec() {
		// The driver is asked once; later calls use the cached value.
		if (recordFormat == null)
			recordFormat = getColorFormat();
		// A fresh holder on each call; changing it has no effect until it is passed to
		// setColorSpec.
		return new ColorSpec(recordFormat);
	}

	/** The format the recorder writes uncompressed frames in. */
	public synchronized void setColorSpec(ColorSpec spec) throws UsbException {
		if (spec == null || spec.getColorFormat() == null)
			throw new UsbException(ErrorCode.INVALID_VALUE);
		UsbJNI.setRecordColorFormat(spec.getColorFormat().getCode());
		// Cached only after the driver call returns.
		recordFormat = spec.getColorFormat();
	}
}
