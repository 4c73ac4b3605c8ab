/*
 * Drives the camera app through AppStart steps and checks the preview after menu jobs. Most checks
 * sample pixels from AppStart.previewShot: the centre pixel shows that a frame is on screen, and
 * sums of red and green show which way the test pattern runs. Format checks read the stream's
 * format from the UsbCameraManager singleton and compare it with the "Format/" items in the
 * visible menu. Each test starts the app with camera1, and tearDown stops it so no test sees the
 * one before.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import telvezo.usb.UvcCallback;

/** Menu jobs on what the preview shows: flip, the format items, delay, file list, full screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ViewJobsTest {
	/**
	 * A single AppStart per test instance; JUnit makes a new instance for each test, and tearDown
	 * stops it.
	 */
	private final AppStart app = new AppStart();

	@After
	public void tearDown() {
		app.stop();
	}

	/** The stand-in's pattern grows red to the right and green downwards: 1 where it does, -1 flipped. */
	private int[] orientation() {
		// The positions are fractions of the shot's size, so they do not depend on the pixel size
		// the layout gives the preview.
		Bitmap b = app.previewShot();
		int w = b.getWidth(), h = b.getHeight(), left = 0, right = 0, top = 0, bottom = 0;
		// Summing three positions keeps one column covered by the white bar from deciding the
		// result; with w = 800 the left columns are x = 120, 160, 200 and the right ones x = 600,
		// 640, 680.
		for (int i = 0; i < 3; i++) { // three columns each side, as a white bar sweeps the pattern
			left += Color.red(b.getPixel(w * (3 + i) / 20, h / 2));
			right += Color.red(b.getPixel(w * (15 + i) / 20, h / 2));
			// Top and bottom are read at the same x values (3/20, 10/20 and 17/20 of the width),
			// one tenth in from each edge.
			top += Color.green(b.getPixel(w * (3 + 7 * i) / 20, h / 10));
			bottom += Color.green(b.getPixel(w * (3 + 7 * i) / 20, h * 9 / 10));
		}
		// The signum is 0 when both sides sum the same, so a blank or uniform shot never matches a
		// wanted orientation of 1 or -1.
		return new int[] { Integer.signum(right - left), Integer.signum(bottom - top) };
	}

	/**
	 * The centre pixel is black until a frame arrives; the method is static so the other tests can
	 * share it through their own AppStart.
	 */
	static boolean showsFrame(AppStart app) {
		Bitmap b = app.previewShot();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) != Color.BLACK;
	}

	private void waitForOrientation(int lr, int ud) throws InterruptedException {
		// Polls the orientation for up to 3 s, because a flip appears only on a later frame.
		app.waitFor(() -> { int[] o = orientation(); return o[0] == lr && o[1] == ud; }, 3000);
	}

	@Test
	public void flipTurnsTheFramesOnTheAllowedAxesOnly() throws Exception {
		app.start("camera1");
		waitForOrientation(1, 1);
		// With the default settings only the horizontal axis is allowed, so this flips left-right
		// alone.
		app.step("menu menu_fliplr"); // horizontal alone is allowed at first
		waitForOrientation(-1, 1);
		app.step("menu menu_othersettings");
		app.step("check check_flip_v");
		app.step("button positive");
		// With both axes allowed and horizontal already on, the same item now gives a pattern
		// flipped up-down but no longer left-right.
		app.step("menu menu_fliplr");
		waitForOrientation(1, -1);
		app.step("menu menu_othersettings");
		app.step("check check_flip_h off");
		app.step("check check_flip_v off");
		app.step("button positive");
		// With neither axis allowed, the flip item shows the alert instead of flipping.
		app.step("menu menu_fliplr");
		assertEquals(app.activity().getString(R.string.flip_alert_message), app.alert());
		waitForOrientation(1, 1); // an axis no longer allowed is turned back
	}

	@Test
	public void formatItemsRestartTheStreamAndOfferTheOtherSize() throws Exception {
		app.start("camera1");
		// A frame must be showing first, so the menu holds the format items of a running stream.
		app.waitFor(() -> showsFrame(app), 3000);
		assertTrue(app.visibleMenu().contains("Format/menu_mjpeg_hd2"));
		app.step("menu menu_mjpeg_hd2");
		// HD at 30 fps is not offered: the closest rate, 15 fps, is taken.
		expectFormat(app, "MJPEG 1280x720 666666 menu_mjpeg_vga3");
		app.step("menu menu_othersettings");
		app.step("click radio_payload_uncompress");
		app.step("button positive");
		// Switching the payload keeps 1280x720 but runs at interval 1000000, and the item offered
		// becomes the uncompressed VGA one.
		expectFormat(app, "UNCOMPRESSED 1280x720 1000000 menu_uncomp_vga");
		app.step("menu menu_uncomp_vga");
		// Choosing VGA gives 640x480 at interval 333333, and the item offered switches back to HD.
		expectFormat(app, "UNCOMPRESSED 640x480 333333 menu_uncomp_hd");
	}

	/** Waits for the stream's format and the format item offered, with frames shown. */
	static void expectFormat(AppStart app, String expected) throws InterruptedException {
		// Both the format and a shown frame are required, since the format can change before
		// frames of the restarted stream arrive.
		app.waitFor(() -> format(app).equals(expected) && showsFrame(app), 5000);
	}

	private static String format(AppStart app) {
		UvcCallback.Format f = UsbCameraManager.getInstance().getFormat();
		// Only the visible items with the "Format/" prefix are kept, minus their seven prefix
		// characters; if more than one is visible their names run together.
		String offered = "";
		for (String item : app.visibleMenu()) {
			offered += item.startsWith("Format/") ? item.substring(7) : "";
		}
		// Before a format is known this is "", which never equals an expected string, so
		// expectFormat keeps waiting.
		return f == null ? "" : f.getPayloadType() + " " + f.getWidth() + "x" + f.getHeight() + " " + f.getInterval() + " " + offered;
	}

	@Test
	public void delayShowsTheFramesTheSetSecondsLate() throws Exception {
		app.start("camera1");
		String title = app.activity().getTitle().toString();
		app.step("menu menu_othersettings");
		app.step("check check_delay");
		app.step("seek seekBar_delay 1"); // 2 s
		app.step("button positive");
		// The delay item appears only once delay is enabled in the settings.
		app.waitFor(() -> app.visibleMenu().contains("menu_delay"), 3000);
		// The time is taken before the toggle, so the measured lateness can only be longer than
		// the real delay.
		long toggled = System.currentTimeMillis();
		app.step("menu menu_delay");
		assertEquals(title + " Delay 2s", app.activity().getTitle().toString());
		// Frames received after the toggle show 2 s after they came.
		app.waitFor(() -> showsFrame(app), 6000);
		long late = System.currentTimeMillis() - toggled;
		assertTrue("shown " + late + " ms late", late >= 2000);
		// Toggling again clears the title suffix and must bring back the picture item together
		// with live frames.
		app.step("menu menu_delay");
		assertEquals(title, app.activity().getTitle().toString());
		app.waitFor(() -> app.visibleMenu().contains("menu_take_picture") && showsFrame(app), 5000);
	}

	@Test
	public void fileListShowsTheSavedFilesNewestFirst() throws Exception {
		app.start("camera1");
		app.step("menu menu_filelist");
		// With no saved files the list item opens nothing and shows a single toast.
		assertEquals(List.of(app.activity().getString(R.string.no_files)), app.toasts());
		app.step("menu menu_take_picture");
		File dir = new File(UsbCameraManager.getInstance().getRecordDir());
		// Waits for the picture to be written, so the directory holds exactly that one file before
		// the others are added.
		app.waitFor(() -> dir.list() != null && dir.list().length == 1, 3000);
		File older = new File(dir, "older.mp4"), other = new File(dir, "notes.txt");
		Files.write(older.toPath(), new byte[] { 1, 2, 3 });
		// The text file is left out of the list, and the mp4's modification time is set earlier
		// than the picture's, so it sorts after it.
		assertTrue(other.createNewFile() && older.setLastModified(1000000000000L));
		app.step("menu menu_filelist");
		assertTrue(app.front() instanceof SaveFileListActivity);
		ListView list = (ListView) ((ViewGroup) app.front().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().endsWith(".jpg"));
		assertEquals("older.mp4", list.getItemAtPosition(1));
		// Clicking position 1 opens the mp4 in a viewer activity; the test reads the started
		// intent instead of running it.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent view = shadowOf(app.front()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());
		// A content URI that the viewer is allowed to read (a file URI may not leave the app).
		assertEquals("content", view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading the URI back through the content resolver shows that it points at the file
		// written above.
		try (InputStream in = app.front().getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}
	}

	@Test
	public void fullScreenHidesTheActionBarUntilATap() throws Exception {
		app.start("camera1");
		app.waitFor(() -> showsFrame(app), 3000);
		app.step("menu menu_fullscreen");
		// Full screen hides the action bar, and the full-screen item leaves the menu with it.
		assertFalse(app.activity().getActionBar().isShowing());
		assertFalse(app.visibleMenu().contains("menu_fullscreen"));
		assertTrue(showsFrameAtTheEdge()); // the frame fills the screen
		// A tap on the preview brings back the action bar, the item and the frame's black margins.
		app.step("tap");
		assertTrue(app.activity().getActionBar().isShowing());
		assertTrue(app.visibleMenu().contains("menu_fullscreen"));
		assertFalse(showsFrameAtTheEdge());
	}

	private boolean showsFrameAtTheEdge() {
		Bitmap b = app.previewShot();
		// x = 2 lies in the black margin of the normal view but inside the frame once it fills the
		// screen.
		return b.getPixel(2, b.getHeight() / 2) != Color.BLACK;
	}
}
