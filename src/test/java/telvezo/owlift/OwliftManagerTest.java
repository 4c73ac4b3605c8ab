/*
 * Connects a thermal camera through OwliftManager when a plain USB camera is attached too. The
 * DeviceSelector is handed every attached device and returns the one wanted; a null return makes
 * connect throw. The opened device carries a native handle and the header the camera reports, and
 * shutdown clears that handle.
 */
package telvezo.owlift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import telvezo.UsbHostDevices;

@RunWith(RobolectricTestRunner.class)
public class OwliftManagerTest {

	@Test
	public void connectsTheSelectedDeviceAndReadsItsHeader() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Two devices are attached, so the selector has to tell them apart by device key.
		UsbHostDevices.attach(context, UsbHostDevices.camera(1));
		final String thermal = UsbHostDevices.attach(context, UsbHostDevices.thermal()).getDeviceName();
		OwliftManager manager = OwliftManager.getInstance(context);
		manager.start();
		final List<String> offered = new ArrayList<String>();
		OwliftUsbDevice dev = manager.connect(new ContextWrapper(context), 0, new OwliftManager.DeviceSelector() {
			public OwliftUsbDevice select(OwliftUsbDevice.DeviceList devices) {
				OwliftUsbDevice pick = null;
				for (OwliftUsbDevice d : devices) {
					// Every key offered is recorded, so the test can show the list held both
					// devices.
					offered.add(d.getDeviceKey());
					if (d.getDeviceKey().equals(thermal))
						pick = d;
				}
				return pick;
			}
		});
		assertEquals(2, offered.size());
		assertEquals(thermal, dev.getDeviceKey());
		// A handle other than 0 shows that the native device was opened.
		assertNotEquals(0, dev.getNativeHandle());
		// the stand-in camera's header: firmware 1.2, serial 2588-2300-0a17-0042
		assertEquals(0x0102, dev.getNumStreams());
		assertArrayEquals(new int[] { 0x2588, 0x2300, 0x0a17, 0x0042 }, dev.getStreamInfo());

		try {
			manager.connect(new ContextWrapper(context), 0, new OwliftManager.DeviceSelector() {
				public OwliftUsbDevice select(OwliftUsbDevice.DeviceList devices) {
					return null;
				}
			});
			fail();
		} catch (OwliftException e) {
			// The error code tells this case apart from other connect failures.
			assertEquals(OwliftError.NO_DEVICE_SELECTED, e.getError());
		}
		manager.shutdown();
		// shutdown closes the device connected before, so its handle goes back to 0.
		assertEquals(0, dev.getNativeHandle());
	}
}
