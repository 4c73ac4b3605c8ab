/*
 * Checks the other-settings dialog against the stored settings and the camera format. Values
 * changed and saved must come back after a full restart. A typed frame rate is clamped and mapped
 * to the camera's closest interval. A saved format holds only for the camera it was chosen for.
 * shown renders every dialog view as one string in VIEWS order, and restart swaps in a new
 * AppStart while the stored settings stay.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;

import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Other settings: saved and read back on the next start; the frame-rate rule; the saved format. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OtherSettingsTest {
	/**
	 * The order here is the order of the values in the string shown returns.
	 */
	private static final String[] VIEWS = { "check_flip_h", "check_flip_v", "check_delay", "seekBar_delay", "check_varcam",
		"edit_framerate", "radio_payload_uncompress", "radio_scan_range_macro", "radio_adjacent_scan_auto",
		"check_stabilization", "check_face_detection" };
	/**
	 * Not final, because restart replaces it.
	 */
	private AppStart app = new AppStart();

	@After
	public void tearDown() {
		app.stop();
	}

	/** The other-settings dialog's values, in the order of VIEWS. */
	private String shown() {
		StringBuilder out = new StringBuilder();
		for (String id : VIEWS) {
			Object v = app.view(id);
			// A CompoundButton gives on or off, a ProgressBar (the seek bar) its progress, and any
			// other view its text.
			out.append(v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "on" : "off")
					: v instanceof ProgressBar ? ((ProgressBar) v).getProgress() : ((TextView) v).getText()).append(' ');
		}
		return out.toString().trim();
	}

	/** Waits until the stream runs again with frames shown and no dialog left. */
	private void waitForStream() throws InterruptedException {
		// No dialog left and a frame on screen mean the stream is running again.
		app.waitFor(() -> app.topDialog() == null && ViewJobsTest.showsFrame(app), 5000);
	}

	private void restart(String camera) {
		app.stop();
		app = new AppStart();
		app.start(camera);
	}

	@Test
	public void settingsAreSavedAndReadBackOnTheNextStart() throws Exception {
		app.start("camera1");
		waitForStream();
		app.step("menu menu_othersettings");
		// The defaults: only horizontal flip and stabilization on, a delay of 4 and a frame rate
		// of 30.
		assertEquals("on off off 4 off 30 off off off on off", shown());
		for (String step : new String[] { "check check_flip_h off", "check check_flip_v", "check check_delay",
				"seek seekBar_delay 2", "check check_varcam", "type edit_framerate 15", "click radio_payload_uncompress",
				"click radio_scan_range_macro", "click radio_adjacent_scan_auto", "check check_stabilization off",
				"check check_face_detection", "button positive" }) {
			app.step(step);
		}
		// Choosing the uncompressed payload restarts the stream in an uncompressed 640x480 format.
		ViewJobsTest.expectFormat(app, "UNCOMPRESSED 640x480 333333 menu_uncomp_hd"); // restarted uncompressed
		restart("camera1");
		ViewJobsTest.expectFormat(app, "UNCOMPRESSED 640x480 333333 menu_uncomp_hd");
		app.step("menu menu_othersettings");
		assertEquals("off on on 2 on 15 on on on off on", shown());
	}

	@Test
	public void frameRateRule() throws Exception {
		app.start("camera1");
		waitForStream();
		// typed, then the frame rate kept and the frame interval (100 ns) of the camera's closest format
		String[][] cases = { { "0", "5 1000000" }, { "abc", "30 333333" }, { "12", "12 666666" }, { "45", "30 333333" } };
		// One pass more than there are cases, so the last change is checked too; pass 0 checks the
		// starting value.
		for (int i = 0; i <= cases.length; i++) {
			app.step("menu menu_othersettings");
			assertEquals(i == 0 ? "30 333333" : cases[i - 1][1], ((TextView) app.view("edit_framerate")).getText() + " "
					+ UsbCameraManager.getInstance().getFormat().getInterval());
			if (i < cases.length) {
				app.step("type edit_framerate " + cases[i][0]);
				app.step("button positive");
				waitForStream(); // each change restarts the stream
			}
		}
	}

	@Test
	public void savedFormatHoldsOnlyForTheCameraItWasChosenFor() throws Exception {
		app.start("camera1");
		waitForStream();
		app.step("menu menu_mjpeg_hd2");
		ViewJobsTest.expectFormat(app, "MJPEG 1280x720 666666 menu_mjpeg_vga3");
		restart("camera1");
		ViewJobsTest.expectFormat(app, "MJPEG 1280x720 666666 menu_mjpeg_vga3");
		app.step("detach camera1");
		// camera1 was detached, so the saved HD format, chosen for camera1, does not apply here.
		restart("camera2"); // another camera starts on VGA
		ViewJobsTest.expectFormat(app, "MJPEG 640x480 333333 menu_mjpeg_hd2");
	}
}
