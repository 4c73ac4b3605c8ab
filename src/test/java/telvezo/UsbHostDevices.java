/*
 * Makes UsbDevice objects whose descriptors look like the USB service's report and adds them to or
 * removes them from Robolectric's shadow UsbManager. camera, microphone and thermal fix names, ids
 * and interface classes and pass them to device. attach and detach change the manager's device
 * list only; any attach or detach broadcast is left to the caller.
 */
package telvezo;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

/**
 * Builds USB devices the way Android's USB service reports them and attaches them to the host's
 * UsbManager, with permission granted; the stand-in driver (stubs/) serves what is behind them.
 */
public final class UsbHostDevices {
	public static final int CLASS_AUDIO = 1, CLASS_VIDEO = 14;

	private UsbHostDevices() {
	}

	/** A UVC camera: video control and video streaming interfaces. */
	public static UsbDevice camera(int number) {
		// The number is appended after "00", so camera 2 gives path /dev/bus/usb/001/002 and
		// product 0x5602; each number yields a distinct path, product and serial.
		return device("/dev/bus/usb/001/00" + number, 0x1234, 0x5600 + number, "Camera " + number, CLASS_VIDEO, CLASS_VIDEO);
	}

	/** A UAC microphone: audio control and audio streaming interfaces. */
	public static UsbDevice microphone() {
		return device("/dev/bus/usb/001/020", 0x1234, 0x7700, "Microphone", CLASS_AUDIO, CLASS_AUDIO);
	}

	/** The thermal camera (vendor 0x2588, product 0x2300). */
	public static UsbDevice thermal() {
		return device("/dev/bus/usb/001/030", 0x2588, 0x2300, "Thermal camera", CLASS_VIDEO, CLASS_VIDEO);
	}

	public static UsbDevice device(String name, int vendor, int product, String productName, int... interfaceClasses) {
		UsbInterface[] interfaces = new UsbInterface[interfaceClasses.length];
		for (int i = 0; i < interfaces.length; i++) {
			// Interface i has alternate setting 0; its subclass is 1 for the first interface and 2
			// for the rest, which are the control and streaming subclasses in both the UVC and UAC
			// standards.
			interfaces[i] = new UsbInterface(i, 0, null, interfaceClasses[i], i == 0 ? 1 : 2, 0);
			// Each interface has one IN endpoint (bit 7 set) numbered 1 + i: interrupt transfer
			// (3) on the control interface and isochronous (1) on streaming ones, 1024-byte
			// packets.
			interfaces[i].setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81 + i, i == 0 ? 3 : 1, 1024, 1) });
		}
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 250);
		config.setInterfaces(interfaces);
		// The serial comes from the product id, e.g. 0x5601 gives "SN5601", so two cameras never
		// share one.
		final String serial = "SN" + Integer.toHexString(product);
		// Device class 0xEF, subclass 2, protocol 1 is the USB interface-association layout used
		// by composite UVC and UAC devices.
		return new UsbDevice.Builder(name, vendor, product, 0xEF, 2, 1, "Telvezo", productName, "1.0",
				new UsbConfiguration[] { config }, serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					// The reader returns the same serial whatever package asks.
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
	}

	public static UsbDevice attach(Context context, UsbDevice device) {
		// The true argument grants the app permission for the device, so no permission dialog is
		// needed.
		Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	public static void detach(Context context, UsbDevice device) {
		Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
	}
}
