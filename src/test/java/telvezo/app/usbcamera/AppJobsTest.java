package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import telvezo.usb.UvcCallback;

/** Jobs 13 to 17 with two stand-in cameras: dual screen, switch camera, about, tap and pinch, quit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppJobsTest {
	private final AppStart app = new AppStart();
	private UsbCameraManager controller;

	@Before
	public void setUp() throws Exception {
		UsbCameraManager.createInstance();
		controller = UsbCameraManager.getInstance();
		app.start("camera1", "camera2");
		waitFor(() -> app.activity().isMenuEnabled(R.id.menu_take_picture));
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private void waitFor(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 6000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			app.idle(100);
		}
	}

	private Bitmap preview() {
		GLView v = app.preview();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** The mean green of the middle of the preview (the stand-in's pattern: green grows downwards). */
	private int green() {
		Bitmap b = preview();
		int sum = 0, n = 0;
		for (int y = b.getHeight() / 4; y < b.getHeight() * 3 / 4; y += 20) {
			for (int x = b.getWidth() / 4; x < b.getWidth() * 3 / 4; x += 20, n++) {
				sum += Color.green(b.getPixel(x, y));
			}
		}
		return sum / n;
	}

	private UvcCallback.Control control(UvcCallback.ControlId id) {
		UvcCallback uvc = controller.getPrimaryFunc();
		return (id instanceof UvcCallback.CameraControl ? uvc.getCameraTerminal() : uvc.getProcessingUnit()).getControl(id);
	}

	private String alert() {
		return shadowOf((AlertDialog) app.topDialog()).getMessage().toString();
	}

	@Test
	public void dualScreenShowsBothCamerasSideBySide() throws Exception {
		assertTrue(app.visibleMenu().contains("menu_dualscreen"));
		app.step("menu menu_dualscreen");
		// The pattern's red grows left to right: each half ends bright and the right one starts dark.
		waitFor(() -> {
			Bitmap b = preview();
			int w = b.getWidth(), y = b.getHeight() / 2;
			return Color.red(b.getPixel(w / 2 - 8, y)) > 200 && Color.red(b.getPixel(w / 2 + 8, y)) < 60
					&& Color.red(b.getPixel(8, y)) < 60 && Color.red(b.getPixel(w - 8, y)) > 200;
		});
		assertTrue(controller.isStereoCamera());
	}

	@Test
	public void dualScreenNeedsTheMjpegPayload() throws Exception {
		app.step("menu menu_othersettings");
		app.step("click radio_payload_uncompress");
		app.step("button positive");
		waitFor(() -> controller.getFormat().getPayloadType() == UvcCallback.PayloadType.UNCOMPRESSED
				&& app.activity().isMenuEnabled(R.id.menu_dualscreen));
		app.step("menu menu_dualscreen");
		assertEquals(app.activity().getString(R.string.dual_alert_format), alert());
		assertFalse(controller.isStereoCamera());
	}

	@Test
	public void switchCameraShowsTheOtherCamera() throws Exception {
		// Both stand-in cameras draw the same pattern but keep their own controls: camera 1 gets bright.
		control(UvcCallback.ProcessingControl.BRIGHTNESS).setValue(64);
		waitFor(() -> green() > 190);
		app.step("menu menu_switchcamera");
		waitFor(() -> green() > 90 && green() < 160);
		assertEquals(0, control(UvcCallback.ProcessingControl.BRIGHTNESS).getCurrent());
		app.step("menu menu_switchcamera");
		waitFor(() -> green() > 190);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		app.step("menu menu_about");
		String version = app.activity().getPackageManager().getPackageInfo(app.activity().getPackageName(), 0).versionName;
		assertEquals("Version " + version, alert());
	}

	@Test
	public void tapRunsOnePushAndPinchStepsTheZoom() throws Exception {
		app.toasts();
		app.step("tap");
		List<String> toasts = new ArrayList<>();
		waitFor(() -> {
			toasts.addAll(app.toasts());
			return toasts.contains(app.activity().getString(R.string.onepush_end_message));
		});
		assertEquals(0, control(UvcCallback.CameraControl.FOCUS_AUTO).getCurrent());
		UvcCallback.Control zoom = control(UvcCallback.CameraControl.ZOOM_ABSOLUTE);
		long start = zoom.getCurrent();
		app.step("pinch out");
		long out = zoom.getCurrent();
		assertTrue(out + " after " + start, out > start);
		app.step("pinch in");
		assertTrue(zoom.getCurrent() < out);
	}

	@Test
	public void quitFinishesAndReleasesTheCameras() throws Exception {
		UvcCallback[] cameras = controller.getFuncs().clone();
		app.step("menu menu_appstop");
		assertTrue(app.activity().isFinishing());
		app.stop();
		for (UvcCallback uvc : cameras) {
			assertFalse(uvc.isOpened() || uvc.isStreaming());
		}
	}
}
