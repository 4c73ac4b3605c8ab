package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
		// Recreates the singleton before each start so no camera state from an earlier test
		// carries over.
		UsbCameraManager.createInstance();
		controller = UsbCameraManager.getInstance();
		app.start("camera1", "camera2");
		// The take-picture item is used as the sign that the first camera is open and the preview
		// runs; start waits up to 6 s for it.
		app.waitFor(() -> app.activity().isMenuEnabled(R.id.menu_take_picture), 6000);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** The mean green of the middle of the preview (the stand-in's pattern: green grows downwards). */
	private int green() {
		Bitmap b = app.previewShot();
		int sum = 0, n = 0;
		// Samples the middle half every 20 px; a 400×300 preview gives y 75…215 (8 rows) by x
		// 100…280 (10 columns), 80 points, averaged with integer division.
		for (int y = b.getHeight() / 4; y < b.getHeight() * 3 / 4; y += 20) {
			for (int x = b.getWidth() / 4; x < b.getWidth() * 3 / 4; x += 20, n++) {
				sum += Color.green(b.getPixel(x, y));
			}
		}
		return sum / n;
	}

	private UvcCallback.Control control(UvcCallback.ControlId id) {
		UvcCallback uvc = controller.getPrimaryFunc();
		// Camera controls belong to the camera terminal and the rest to the processing unit, so
		// the id's type decides which unit to ask.
		return (id instanceof UvcCallback.CameraControl ? uvc.getCameraTerminal() : uvc.getProcessingUnit()).getControl(id);
	}

	@Test
	public void dualScreenShowsBothCamerasSideBySide() throws Exception {
		assertTrue(app.visibleMenu().contains("menu_dualscreen"));
		app.step("menu menu_dualscreen");
		// The pattern's red grows left to right: each half ends bright and the right one starts dark.
		app.waitFor(() -> {
			Bitmap b = app.previewShot();
			int w = b.getWidth(), y = b.getHeight() / 2;
			// Samples 8 px either side of the middle and of both edges: side by side, each half
			// runs its own red ramp, so bright meets dark at the centre.
			return Color.red(b.getPixel(w / 2 - 8, y)) > 200 && Color.red(b.getPixel(w / 2 + 8, y)) < 60
					&& Color.red(b.getPixel(8, y)) < 60 && Color.red(b.getPixel(w - 8, y)) > 200;
		}, 6000);
		assertTrue(controller.isStereoCamera());
	}

	@Test
	public void dualScreenNeedsTheMjpegPayload() throws Exception {
		app.step("menu menu_othersettings");
		app.step("click radio_payload_uncompress");
		app.step("button positive");
		// Changing the payload reopens the stream, so the test waits until the new payload is
		// reported and the dual-screen item is enabled again.
		app.waitFor(() -> controller.getFormat().getPayloadType() == UvcCallback.PayloadType.UNCOMPRESSED
				&& app.activity().isMenuEnabled(R.id.menu_dualscreen), 6000);
		app.step("menu menu_dualscreen");
		assertEquals(app.activity().getString(R.string.dual_alert_format), app.alert());
		assertFalse(controller.isStereoCamera());
	}

	@Test
	public void switchCameraShowsTheOtherCamera() throws Exception {
		// Both stand-in cameras draw the same pattern but keep their own controls: camera 1 gets bright.
		control(UvcCallback.ProcessingControl.BRIGHTNESS).setValue(64);
		app.waitFor(() -> green() > 190, 6000);
		app.step("menu menu_switchcamera");
		app.waitFor(() -> green() > 90 && green() < 160, 6000);
		// The primary function is now the other camera, so its brightness is read.
		assertEquals(0, control(UvcCallback.ProcessingControl.BRIGHTNESS).getCurrent());
		app.step("menu menu_switchcamera");
		app.waitFor(() -> green() > 190, 6000);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		app.step("menu menu_about");
		String version = app.activity().getPackageManager().getPackageInfo(app.activity().getPackageName(), 0).versionName;
		assertEquals("Version " + version, app.alert());
	}

	@Test
	public void tapRunsOnePushAndPinchStepsTheZoom() throws Exception {
		// Drains earlier toasts so the wait below sees only toasts shown after the tap.
		app.toasts();
		app.step("tap");
		app.waitFor(() -> app.toasts().contains(app.activity().getString(R.string.onepush_end_message)), 6000);
		assertEquals(0, control(UvcCallback.CameraControl.FOCUS_AUTO).getCurrent());
		UvcCallback.Control zoom = control(UvcCallback.CameraControl.ZOOM_ABSOLUTE);
		// Each pinch is one AppStart step of six moves; the zoom must rise after spreading and
		// fall after closing.
		long start = zoom.getCurrent();
		app.step("pinch out");
		long out = zoom.getCurrent();
		assertTrue(out + " after " + start, out > start);
		app.step("pinch in");
		assertTrue(zoom.getCurrent() < out);
	}

	@Test
	public void quitFinishesAndReleasesTheCameras() throws Exception {
		// A copy of the array, so the cameras can be checked after stop whatever becomes of the
		// controller's own array.
		UvcCallback[] cameras = controller.getFuncs().clone();
		app.step("menu menu_appstop");
		assertTrue(app.activity().isFinishing());
		// stop runs the pause, stop and destroy that finishing calls for, unless the display loop
		// already did.
		app.stop();
		for (UvcCallback uvc : cameras) {
			assertFalse(uvc.isOpened() || uvc.isStreaming());
		}
	}
}
