/*
 * Checks the camera, sound and record settings dialogs end to end. Each test changes values
 * through a dialog, then start replaces the running AppStart with a new one so the stored settings
 * are read back. brightness samples the preview; label and rows read the camera-control list and
 * the folder chooser; record makes a one-second video; pcm scans the recording's audio chunks.
 * Camera settings are held per camera, sound settings decide whether the host mic or a USB mic
 * feeds the recording, and record settings choose the colour format and the folder.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static telvezo.app.usbcamera.AppStart.chunks;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import telvezo.UsbHostDevices;

/** Jobs 4 to 6 through the start: camera, sound and record settings, each read back on the next start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsJobsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private AppStart app;

	@After
	public void tearDown() {
		app.stop();
	}

	/** Starts the app anew (the settings stay) and waits for the camera. */
	private void start(String... devices) throws Exception {
		// Stops the previous run first so only one app is alive; the toasts call at the end
		// discards the startup toasts.
		if (app != null) {
			app.stop();
		}
		app = new AppStart();
		app.start(devices);
		app.waitFor(() -> app.visibleMenu().contains("menu_take_picture"), 5000);
		app.toasts();
	}

	/** The mean brightness of the preview's middle. */
	private int brightness() {
		Bitmap b = app.previewShot();
		int sum = 0;
		for (int y = 1; y < 10; y++) {
			for (int x = 1; x < 10; x++) {
				// A 9x9 grid from 0.30 to 0.70 of width and height, in steps of 1/20 after the
				// first quarter.
				int c = b.getPixel(b.getWidth() / 4 + x * b.getWidth() / 20, b.getHeight() / 4 + y * b.getHeight() / 20);
				sum += (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
			}
		}
		// 243 is 81 points times 3 channels, so the mean lies in 0 to 255.
		return sum / 243;
	}

	private String label(int row) {
		LinearLayout list = (LinearLayout) app.view("camterm_list");
		// Each camterm_list row is a ViewGroup whose child 0 is the label and whose child 1 is the
		// SeekBar.
		return ((TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(0)).getText().toString();
	}

	private boolean checked(String id) {
		return ((CompoundButton) app.view(id)).isChecked();
	}

	private List<String> rows() {
		ListView list = (ListView) app.view("dir_select");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			out.add((String) list.getItemAtPosition(i));
		}
		return out;
	}

	/** Records a second and gives the file. */
	private File record() throws Exception {
		app.step("menu menu_video");
		String file = UsbCameraManager.getInstance().getRecordingFile();
		app.idle(1000);
		app.step("menu menu_video");
		return new File(file);
	}

	/** The recording's PCM (16-bit little-endian): its loudest sample and its length in bytes. */
	private static int[] pcm(File file) throws Exception {
		// Index 0 holds the peak absolute sample and index 1 the byte total; an odd trailing byte
		// in a chunk is counted but not read as a sample.
		int[] peakAndBytes = new int[2];
		for (byte[] data : chunks(file, 'A')) {
			ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			while (b.remaining() >= 2) {
				peakAndBytes[0] = Math.max(peakAndBytes[0], Math.abs(b.getShort()));
			}
			peakAndBytes[1] += data.length;
		}
		return peakAndBytes;
	}

	@Test
	public void cameraSettingsReachTheCameraAndSaveKeepsThemForTheNextStart() throws Exception {
		start("camera1");
		int normal = brightness();
		app.step("menu menu_camerasettings");
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) app.view("camterm_list")).getChildCount(); i++) {
			labels.add(label(i));
		}
		// The stand-in camera has 14 of the panel's controls (no iris, no roll).
		assertEquals(14, labels.size());
		assertEquals(List.of("Brightness: 0", "Contrast: 50"), labels.subList(0, 2));
		assertTrue(labels.contains("Zoom absolute: 100"));
		SeekBar bar = (SeekBar) ((ViewGroup) ((ViewGroup) app.view("camterm_list")).getChildAt(0)).getChildAt(1);
		// With fromUser true the bar jumps to its maximum as a user change would, so the dialog's
		// listener passes the value on to the camera.
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class, bar.getMax()),
				ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		assertEquals("Brightness: 64", label(0));
		// The camera must show the change as a preview brighter by more than 60.
		app.waitFor(() -> brightness() > normal + 60, 5000);
		// Saving closes the dialog.
		app.step("click button_save");
		assertNull(app.topDialog());

		app.step("menu menu_camerasettings");
		// Reset returns to 0 and close does not save, so the restart below must still see the
		// saved bright setting.
		app.step("click button_reset");
		assertEquals("Brightness: 0", label(0));
		app.waitFor(() -> brightness() < normal + 20, 5000);
		app.step("click button_close");
		assertNull(app.topDialog());

		start("camera1");
		app.waitFor(() -> brightness() > normal + 60, 5000);
		// They are kept for that camera only.
		UsbHostDevices.detach(context, UsbHostDevices.camera(1));
		start("camera2");
		app.waitFor(() -> Math.abs(brightness() - normal) < 20, 5000);
	}

	@Test
	public void soundChoicesAreReadBackOnTheNextStartAndTheRecordingCarriesTheHostMic() throws Exception {
		start("camera1");
		app.step("menu menu_soundsettings");
		app.step("check check_sound_rec");
		app.step("check check_sound_noise_reduction");
		app.step("click ids_sample_rate_16000");
		app.step("button positive");

		start("camera1");
		app.step("menu menu_soundsettings");
		assertTrue(checked("check_sound_rec") && checked("check_sound_noise_reduction") && checked("ids_sample_rate_16000"));
		assertFalse(checked("ids_sample_rate_44100"));
		app.step("button positive");
		File file = record();
		// The header must carry the chosen rate: 16000 Hz, 2 channels, 2 bytes.
		assertTrue(new String(chunks(file, 'H').get(0)).contains(" audio=16000/2/2"));
		// The host mic's tone peaks at 8000, and the PCM at the header's 16000 x 2 x 2 bytes a second
		// fills the recording's time up to its last sound chunk, within one read of 0.25 s.
		int[] sound = pcm(file);
		List<Long> micros = new ArrayList<>();
		chunks(file, 'A', micros);
		// 64000 bytes a second is 16000 x 2 x 2; for example, 64000 bytes of PCM against a last
		// chunk at about 1 s pass.
		double seconds = sound[1] / 64000.0, span = micros.get(micros.size() - 1) / 1e6;
		assertTrue(seconds + " s in " + span + " s", sound[0] == 8000 && Math.abs(seconds - span) < 0.3);
	}

	@Test
	public void recordingCarriesTheUsbMicWhenItIsChosen() throws Exception {
		UsbCameraManager controller = UsbCameraManager.getInstance();
		start("camera1", "mic");
		// Stored settings that no screen changes.
		controller.setUacMic(true);
		controller.setSoundOn(true);
		List<AudioTrack> tracks = new ArrayList<>();
		// Each track that receives data is listed once, in the order it first plays; the listener
		// may run on other threads, hence the lock.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (tracks) {
				if (!tracks.contains(track)) {
					tracks.add(track);
				}
			}
		});
		app.step("menu menu_soundsettings");
		app.step("check check_sound_rec");
		app.step("button positive");
		int[] sound = pcm(record());
		// The USB mic's sound must be loud (peak over 1000), must not be the host tone's 8000
		// peak, and must be more than 16000 bytes.
		assertTrue(sound[0] > 1000 && sound[0] != 8000 && sound[1] > 16000);
		// The mic is heard as 16-bit PCM (getPcmEncoding gives that encoding); a restart (a format
		// change) ends that track and plays a new one.
		app.step("menu menu_mjpeg_hd2");
		// The HD switch restarts the stream; the wait lasts until a second track has played.
		app.waitFor(() -> tracks.size() == 2, 15000);
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, tracks.get(1).getAudioFormat());
		// The first track, ended by the restart, must be uninitialized.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
	}

	@Test
	public void recordSettingsSaveTheColourFormatAndTheFolderChosenBelowTheStorage() throws Exception {
		// A colour format saved by an earlier run (2, YVU420SP) reaches the recorder (its code 3).
		context.getSharedPreferences("default", 0).edit().putInt("colorformat", 2).commit();
		start("camera1");
		assertTrue(new String(chunks(record(), 'H').get(0)).contains(" color=3 "));
		app.toasts();
		String storage = Environment.getExternalStorageDirectory().getPath();
		String select = context.getString(R.string.select_this), up = context.getString(R.string.moveup);
		app.step("menu menu_recordsettings");
		app.step("click radio_rec_format_yuv420p");
		app.step("click button_rec_directory");
		// The chooser opens in the empty record folder: row 0 selects, row 1 moves up.
		assertEquals(List.of(select, up), rows());
		// Row 1 moves up: first to the parent that lists usbcamera, then to the storage root that
		// lists DCIM.
		app.step("row 1");
		assertEquals(List.of(select, up, "usbcamera"), rows());
		app.step("row 1");
		assertEquals(List.of(select, up, "DCIM"), rows());
		app.step("row 1");
		// Above the storage root the chooser refuses with a toast and stays where it is.
		assertEquals(List.of(context.getString(R.string.alert_message_cannotmove)), app.toasts());
		assertEquals(List.of(select, up, "DCIM"), rows());

		// neutral opens the new-folder prompt, and positive with no name is refused.
		app.step("button neutral");
		app.step("button positive");
		assertEquals(List.of(context.getString(R.string.no_dir_name)), app.toasts());
		app.step("button neutral");
		app.step("type new_dir clips");
		app.step("button positive");
		assertEquals(List.of(context.getString(R.string.create_dir2)), app.toasts());
		assertEquals(List.of(select, up, "DCIM", "clips"), rows());
		app.step("button neutral");
		app.step("type new_dir clips");
		app.step("button positive");
		// A name that already exists is refused.
		assertEquals(List.of(context.getString(R.string.exist_dir)), app.toasts());
		// Row 3 enters clips, and row 0 selects it as the record folder.
		app.step("row 3");
		app.step("row 0");
		assertEquals(storage + "/clips", ((TextView) app.view("text_rec_directory")).getText().toString());
		app.step("button positive");

		start("camera1");
		app.step("menu menu_recordsettings");
		// The colour format and the folder must both be read back after the restart.
		assertTrue(checked("radio_rec_format_yuv420p"));
		assertEquals(storage + "/clips", ((TextView) app.view("text_rec_directory")).getText().toString());
	}
}
