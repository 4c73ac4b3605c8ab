/*
 * Starts MainActivity with intents as another app or the system would send them. A picture request
 * carrying TAKEPICTURE_FINISH, a file name and a directory must save there and finish the
 * activity. A low-battery broadcast during recording must stop the recording but leave the
 * activity running.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** Jobs asked for from outside the app: another app's picture request, the system's low battery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RequestJobsTest {
	private final AppStart app = new AppStart();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void pictureRequestSavesUnderTheGivenNameAndFolderThenFinishes() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "requested");
		// The requested folder lies under the cache directory; TAKEPICTURE_FINISH makes the
		// activity finish once the picture is saved.
		app.start(new Intent().putExtra("TAKEPICTURE_FINISH", true).putExtra("PICTURE_FILE_NAME", "shot.jpg")
				.putExtra("PICTURE_FILE_DIR", dir.getPath()), "camera1");
		app.waitFor(() -> app.visibleMenu().contains("menu_take_picture"), 5000);
		app.step("menu menu_take_picture");
		app.waitFor(() -> app.activity().isFinishing(), 5000);
		byte[] jpeg = Files.readAllBytes(new File(dir, "shot.jpg").toPath());
		// The saved file must hold the camera's gradient, checked as for an ordinary picture.
		CaptureJobsTest.assertCameraPicture(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
	}

	@Test
	public void lowBatteryStopsTheRecordingAndTheAppGoesOn() throws Exception {
		app.start("camera1");
		app.waitFor(() -> app.visibleMenu().contains("menu_take_picture"), 5000);
		app.step("menu menu_video");
		UsbCameraManager controller = UsbCameraManager.getInstance();
		File file = new File(controller.getRecordingFile());
		// A second of recording, so the file holds at least 5 video chunks when the broadcast
		// stops it.
		app.idle(1000);
		app.step("broadcast " + Intent.ACTION_BATTERY_LOW);
		assertFalse(controller.isRecording());
		assertTrue(AppStart.chunks(file, 'V').size() >= 5);
		// The REC label must be gone and the activity still alive.
		assertFalse(app.screenTexts().contains(" " + app.activity().getString(R.string.record_string)));
		assertFalse(app.activity().isFinishing());
	}
}
