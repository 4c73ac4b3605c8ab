/*
 * Attaches a camera through UsbHostDevices, opens it with a selector that takes the first video
 * device, and drives its UvcCallback. The tests cover raw and decoded streaming of a 640-wide 15
 * fps MJPEG format, left-right flipping, a still taken from a running stream, and the errors
 * openDevice gives when no device is found or none is selected. Each thirdFrame call stops its
 * stream, so the next call starts from an idle camera.
 */
package telvezo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvezo.UsbHostDevices;

/** A UVC camera opened and streamed through UsbLogin and UvcCallback as the camera manager does. */
@RunWith(RobolectricTestRunner.class)
public class UvcCallbackTest {
	private Application app;
	private UsbLogin host;

	private static final UsbLogin.DeviceSelector FIRST_VIDEO = new UsbLogin.DeviceSelector() {
		@Override
		public UsbDevice select(UsbDevice.DeviceList devs) {
			UsbDevice.DeviceList v = devs.filter(MediaType.VIDEO);
			return v.isEmpty() ? null : v.get(0);
		}
	};

	@Before
	public void open() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = UsbLogin.open(app);
		host.initialize();
	}

	@After
	public void close() {
		host.close();
	}

	private UvcCallback openCamera() throws Exception {
		UsbHostDevices.attach(app, UsbHostDevices.camera(1));
		UsbDevice dev = host.openDevice(app, 1000, FIRST_VIDEO);
		return (UvcCallback) dev.getInterfaces().get(0);
	}

	/** Waits for the third frame and returns a copy of it. */
	private static byte[] thirdFrame(UvcCallback uvc, UvcCallback.Format fmt, int stride, boolean decoding)
			throws Exception {
		final CountDownLatch latch = new CountDownLatch(3);
		final byte[][] frame = new byte[1][];
		uvc.startStream(fmt, stride, 512, decoding, new UvcCallback.FrameListener() {
			@Override
			public void onFrame(UvcCallback.FrameBuffer buf) {
				// The count is 1 only during the third call, so only the third frame is copied.
				// The copy happens before countDown, so the waiting thread sees frame[0].
				if (latch.getCount() == 1)
					frame[0] = java.util.Arrays.copyOf(buf.getData(), buf.getLength());
				latch.countDown();
			}

			@Override
			public void onError(Throwable t) {
			}
		});
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		uvc.stopStream();
		return frame[0];
	}

	@Test
	public void streamsRawPayloadOrDecodedFlippedRows() throws Exception {
		UvcCallback uvc = openCamera();
		UvcCallback.Format vga15 = null;
		// UVC frame intervals count 100 ns, so 666666 is about 66.7 ms, or 15 frames a second. The
		// loop keeps the last match; if nothing matches, vga15 stays null and the next line
		// throws.
		for (UvcCallback.Format f : uvc.getFormats())
			if (f.getPayloadType() == UvcCallback.PayloadType.MJPEG && f.getWidth() == 640 && f.getInterval() == 666666)
				vga15 = f;
		assertEquals(UvcCallback.EncodeType.UNKNOWN, vga15.getEncodeType());

		byte[] jpeg = thirdFrame(uvc, vga15, 1024, false);
		// FF D8 is the JPEG start-of-image marker: without decoding, the frame is the MJPEG
		// payload itself.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertFalse(uvc.isStreaming());
		// The frame count can still be read after stopStream, and it includes at least the three
		// frames waited for.
		assertTrue(uvc.getFrameCount() >= 3);

		// Decoded: RGB565 rows of 1024 pixels. The picture's red grows left to right, so the left
		// edge is dark red, and bright red once flipped.
		byte[] rows = thirdFrame(uvc, vga15, 1024, true);
		// The length is 1024 × 512 × 2 = 1,048,576 bytes: the stride, times startStream's 512,
		// times two bytes per pixel.
		assertEquals(1024 * 512 * 2, rows.length);
		assertTrue(red(rows, 2) < 4);
		// The flip is set between streams and takes effect in the next startStream.
		uvc.setFlipLR(true);
		assertTrue(red(thirdFrame(uvc, vga15, 1024, true), 2) > 27);
	}

	private static int red(byte[] rgb565, int pixel) {
		return ((rgb565[pixel * 2 + 1] & 255) << 8 | (rgb565[pixel * 2] & 255)) >> 11;
	}

	@Test
	public void stillIsTakenFromTheStream() throws Exception {
		UvcCallback uvc = openCamera();
		final CountDownLatch latch = new CountDownLatch(1);
		final int[] length = new int[1];
		uvc.setStillFormat(UvcCallback.PayloadType.MJPEG, false);
		uvc.startStill(640, 480, 640, 480, true, new UvcCallback.FrameListener() {
			@Override
			public void onFrame(UvcCallback.FrameBuffer buf) {
				length[0] = buf.getLength();
				latch.countDown();
			}

			@Override
			public void onError(Throwable t) {
			}
		});
		// A still request fails with STREAMING_NOT_STARTED until a stream runs, even after
		// startStill.
		try {
			uvc.requestStill();
			fail();
		} catch (UsbException e) {
			assertEquals(ErrorCode.STREAMING_NOT_STARTED, e.getErrorCode());
		}
		uvc.startStream(uvc.getFormats().get(0), 1024, 512, true, new UvcCallback.FrameListener() {
			@Override
			public void onFrame(UvcCallback.FrameBuffer buf) {
			}

			@Override
			public void onError(Throwable t) {
			}
		});
		uvc.requestStill();
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		// The still comes from the running stream as 640 × 480 two-byte pixels, 614,400 bytes. The
		// stream is left running until @After closes the host.
		assertEquals(640 * 480 * 2, length[0]);
	}

	@Test
	public void openDeviceReportsNoDeviceAndNoSelection() throws Exception {
		try {
			host.openDevice(app, 200, FIRST_VIDEO);
			fail();
		} catch (UsbException e) {
			assertEquals(ErrorCode.NO_DEVICE_FOUND, e.getErrorCode());
		}
		UsbHostDevices.attach(app, UsbHostDevices.microphone());
		try {
			// A microphone alone still gives NO_DEVICE_FOUND, not the NO_DEVICE_SELECTED that a
			// selector returning null gives below.
			host.openDevice(app, 0, FIRST_VIDEO);
			fail();
		} catch (UsbException e) {
			assertEquals(ErrorCode.NO_DEVICE_FOUND, e.getErrorCode());
		}
		UsbHostDevices.attach(app, UsbHostDevices.camera(2));
		try {
			host.openDevice(app, 0, new UsbLogin.DeviceSelector() {
				@Override
				public UsbDevice select(UsbDevice.DeviceList devs) {
					return null;
				}
			});
			fail();
		} catch (UsbException e) {
			assertEquals(ErrorCode.NO_DEVICE_SELECTED, e.getErrorCode());
		}
	}
}
