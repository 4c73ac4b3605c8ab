/*
 * Runs the capture jobs on camera1 in a landscape 800x480 configuration: the preview and its menu
 * at start, taking a picture, and recording a video. Each test begins once the take-picture item
 * is visible. mean and assertCameraPicture check an image for the camera's colour gradient by
 * comparing channel means left against right and top against bottom; RequestJobsTest reuses them
 * for a requested picture. Results are read from files in the record directory, and from the
 * activity's private fields through reflection and Robolectric shadows.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1 to 3 through the start: the preview, take picture, video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CaptureJobsTest {
	private final AppStart app = new AppStart();
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		app.start("camera1");
		// The take-picture item appearing is the sign that the stream is up.
		app.waitFor(() -> app.visibleMenu().contains("menu_take_picture"), 5000);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** The mean of a channel (16 red, 8 green) over 40 pixels of a row around (x, y). */
	static int mean(Bitmap b, int x, int y, int shift) {
		// Sums one channel over the 40 pixels from x-20 to x+19 on row y, masking the byte with &
		// 255. x must lie at least 20 pixels from both edges; integer division truncates the mean.
		int sum = 0;
		for (int i = -20; i < 20; i++) {
			sum += b.getPixel(x + i, y) >> shift & 255;
		}
		return sum / 40;
	}

	/** The stand-in camera's picture: red grows to the right, green downwards. */
	static void assertCameraPicture(Bitmap b) {
		// For a 640x480 picture d is 160. Red is compared at x 480 against x 160, and green at y
		// 400 against y 80; each must rise by more than 60 of 255.
		int cx = b.getWidth() / 2, cy = b.getHeight() / 2, d = b.getHeight() / 3;
		assertTrue(mean(b, cx + d, cy, 16) > mean(b, cx - d, cy, 16) + 60);
		assertTrue(mean(b, cx, cy + d, 8) > mean(b, cx, cy - d, 8) + 60);
	}

	@Test
	public void startShowsTheCameraUnderTheAppTitleWithTheMenuItsStateAllows() throws Exception {
		assertCameraPicture(app.previewShot());
		assertEquals(context.getString(R.string.app_name), app.activity().getTitle().toString());
		List<String> menu = new ArrayList<>();
		for (String item : app.visibleMenu()) {
			// Menu entries come as paths, so only the part after the last slash, the resource
			// entry name, is compared.
			menu.add(item.substring(item.lastIndexOf('/') + 1));
		}
		int[] ruled = { R.id.menu_take_picture, R.id.menu_video, R.id.menu_settings, R.id.menu_camerasettings,
				R.id.menu_soundsettings, R.id.menu_recordsettings, R.id.menu_othersettings, R.id.menu_fliplr,
				R.id.menu_filelist, R.id.menu_fullscreen, R.id.menu_live_on, R.id.menu_live_off,
				R.id.menu_dualscreen, R.id.menu_switchcamera, R.id.menu_owliftsettings };
		// For each item the rules cover, being shown in the menu must match isMenuEnabled, so the
		// menu holds exactly what the state allows.
		for (int id : ruled) {
			String name = context.getResources().getResourceEntryName(id);
			assertEquals(name, app.activity().isMenuEnabled(id), menu.contains(name));
		}
		assertTrue(menu.containsAll(List.of("menu_take_picture", "menu_video", "menu_camerasettings")));
		assertFalse(menu.contains("menu_dualscreen") || menu.contains("menu_switchcamera"));
	}

	@Test
	public void takePictureSavesTheFrameAsJpegWithShutterSoundAndToast() throws Exception {
		String dir = UsbCameraManager.getInstance().getRecordDir();
		// Drains earlier toasts, so the wait below can only match the toast for this picture.
		app.toasts();
		app.step("menu menu_take_picture");
		// The finish toast names the record directory and is the sign that the JPEG is written.
		app.waitFor(() -> app.toasts().contains(context.getString(R.string.finish_takepicture, dir)), 5000);
		File[] files = new File(dir).listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, files.length);
		byte[] jpeg = Files.readAllBytes(files[0].toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(640, picture.getWidth());
		assertCameraPicture(picture);
		// shutterPlayer is private and read by reflection; the sound counts whether it is still
		// playing or has already ended.
		MediaPlayer shutter = ReflectionHelpers.getField(app.activity(), "shutterPlayer");
		ShadowMediaPlayer.State state = shadowOf(shutter).getState();
		assertTrue(state.toString(), state == ShadowMediaPlayer.State.STARTED
				|| state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
	}

	@Test
	public void videoShowsStopIconAndRecUntilStoppedThenTheFileHoldsFrames() throws Exception {
		app.step("menu menu_video");
		UsbCameraManager controller = UsbCameraManager.getInstance();
		String file = controller.getRecordingFile();
		assertTrue(file, file != null && file.endsWith(".mp4"));
		MenuItem video = ReflectionHelpers.getField(app.activity(), "videoMenuItem");
		assertEquals(R.drawable.ic_menu_stop, shadowOf(video.getIcon()).getCreatedFromResId());
		List<String> screen = app.screenTexts();
		// The REC label is shown with a leading space, together with the recording file's name.
		assertTrue(screen.toString(), screen.contains(" " + context.getString(R.string.record_string)) && screen.contains(file));
		assertFalse(app.visibleMenu().contains("menu_take_picture"));
		// Idling 1.5 s lets the recording gather frames before the stop.
		app.idle(1500);
		app.toasts();
		app.step("menu menu_video");
		assertEquals(List.of(context.getString(R.string.stop_recording)), app.toasts());
		assertEquals(R.drawable.ic_menu_video_start, shadowOf(video.getIcon()).getCreatedFromResId());
		// The first H chunk must be a header naming the MJPEG payload, and at least 10 V chunks
		// must hold frames.
		assertTrue(new String(AppStart.chunks(new File(file), 'H').get(0)).startsWith("payload=MJPEG"));
		assertTrue(AppStart.chunks(new File(file), 'V').size() >= 10);
	}
}
