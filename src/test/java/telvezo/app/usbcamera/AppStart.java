package telvezo.app.usbcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import telvezo.UsbHostDevices;

/**
 * The start: Robolectric hosts MainActivity as Android would. The host's part only: it attaches
 * the stand-in USB devices, registers the shutter sound, feeds input and time, and prints what the
 * screen shows after each step of the script named by -Dscript (default: "wait 3", "screen").
 * -Dextras gives the starting intent's extras as another app's startActivity would.
 * Run by `mvn test -Dtest=AppStart -Dscript=FILE` (no default surefire pattern picks it up).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStart {
	/**
	 * Keyed by script name so that detach gets back the same UsbDevice object that attach added.
	 */
	private final Map<String, UsbDevice> devices = new HashMap<>();
	private Context context;
	private ActivityController<MainActivity> main;
	private Activity front;
	private MenuBuilder menu;
	/**
	 * Index into the shadow's list of shown toasts up to which toasts were already returned.
	 */
	private int toastsSeen;
	/**
	 * Wall-clock time of the last full window draw; 0 at first, so the first idle draws at once.
	 */
	private long lastDraw;

	@Test
	public void run() throws Exception {
		String path = System.getProperty("script", "");
		List<String> script = path.isEmpty() ? List.of("wait 3", "screen") : Files.readAllLines(Paths.get(path));
		// -Ddevices is a comma list of device names, camera1 by default.
		start(launchIntent(System.getProperty("extras", "")), System.getProperty("devices", "camera1").split(","));
		for (String line : script) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped; a failing step is printed and the
			// script goes on, and the screen is printed after every line either way.
			if (!line.isEmpty() && !line.startsWith("#")) {
				System.out.println("> " + line);
				try {
					step(line);
				} catch (Throwable e) {
					System.out.println("  step failed: " + e);
				}
				print();
			}
		}
		System.out.flush();
	}

	/** The starting intent with the extras NAME=VALUE,... (true and false as booleans). */
	static Intent launchIntent(String extras) {
		Intent intent = new Intent();
		// E.g. "auto=true,name=x" gives a boolean extra auto and a string extra name "x"; the
		// limit of 2 keeps later '=' in the value, and an entry without '=', or an empty -Dextras,
		// adds nothing.
		for (String extra : extras.split(",")) {
			String[] nameValue = extra.split("=", 2);
			if (nameValue.length == 2) {
				String value = nameValue[1].trim();
				if (value.equals("true") || value.equals("false")) {
					intent.putExtra(nameValue[0].trim(), Boolean.parseBoolean(value));
				} else {
					intent.putExtra(nameValue[0].trim(), value);
				}
			}
		}
		return intent;
	}

	void start(String... deviceNames) {
		start(new Intent(), deviceNames);
	}

	/** Attaches the named devices (camera1, camera2, mic, thermal) and starts the app with the intent. */
	void start(Intent intent, String... deviceNames) {
		context = RuntimeEnvironment.getApplication();
		// Registers the camera_click resource as 200 ms long with no preparation delay, so the
		// shadow MediaPlayer can prepare and play the shutter sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName()
				+ "/" + R.raw.camera_click), new ShadowMediaPlayer.MediaInfo(200, 0));
		// Android keeps one storage path for the process, and the app holds it in a constant;
		// Robolectric gives each test a new one, so the host gives back the app's.
		ShadowEnvironment.setExternalStorageDirectory(new File(UsbCameraManager.DEFAULT_RECORD_DIR).getParentFile().getParentFile().toPath());
		// The storage as Android's StatFs reports it: 4 GB free of 8 GB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 << 20, 1 << 20, 1 << 20);
		for (String name : deviceNames) {
			// Splitting an empty list gives one blank name, which is skipped; no attach broadcast
			// is sent because the activity is not built yet.
			if (!name.isBlank()) {
				attach(name.trim(), false);
			}
		}
		// setup runs create, start, postCreate, resume and makes the window visible.
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		front = main.get();
		// The options menu is built once here; every later read prepares it again first, so
		// visible and enabled states are current.
		menu = new MenuBuilder(front);
		front.onCreateOptionsMenu(menu);
	}

	/**
	 * The host mic (AudioRecord): a 440 Hz tone, made and paced at the rate, channels and sample size
	 * it was opened with. It takes the place of Robolectric's AudioRecord shadow
	 * (robolectric.properties names it), whose minimum buffer size leaves out the channel count, so
	 * AudioRecord refused 44.1 kHz stereo; here it is whole frames.
	 */
	@Implements(AudioRecord.class)
	public static class HostMic {
		@RealObject
		private AudioRecord record;
		private long frame;

		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			// A quarter second of whole frames: 44100 Hz stereo 16-bit gives 44100 / 4 × 2 × 2 =
			// 44100 bytes.
			return rate / 4 * channels * (format == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
		}

		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			// Starting always succeeds.
			return AudioRecord.SUCCESS;
		}

		@Implementation
		protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean block) {
			int rate = record.getSampleRate(), sampleSize = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
			int frameSize = sampleSize * record.getChannelCount();
			// Trims the request to whole frames: with stereo 16-bit (4-byte frames) 1026 bytes
			// become 1024.
			size -= size % frameSize;
			try {
				// Sleeps for as long as the data would take to record, e.g. 1024 bytes of 4-byte
				// frames at 44100 Hz is 256 frames, 5 ms after integer division; an interrupted
				// read returns 0 bytes.
				Thread.sleep(size * 1000L / frameSize / rate);
			} catch (InterruptedException e) {
				return 0;
			}
			// frame keeps counting across reads so the 440 Hz sine runs on without jumps; each
			// frame writes the same sample, amplitude 8000, to every channel.
			for (int i = 0; i < size; frame++) {
				short v = (short) (8000 * Math.sin(frame * 2 * Math.PI * 440 / rate));
				for (int c = 0; c < record.getChannelCount(); c++) {
					if (sampleSize == 1) {
						// 8-bit PCM is unsigned: the high byte is shifted by 128, so v = 8000
						// gives 31 + 128 = 159.
						data[offset + i++] = (byte) ((v >> 8) + 128);
					} else {
						// 16-bit samples are written low byte first.
						data[offset + i++] = (byte) v;
						data[offset + i++] = (byte) (v >> 8);
					}
				}
			}
			return size;
		}
	}

	/** Ends the app as Android would when it is closed, so that the next start begins anew. */
	void stop() {
		// The guard makes stop safe to call twice, as refreshDisplay does on finishing and tests'
		// tearDown does again.
		if (!main.get().isDestroyed()) {
			main.pause().stop().destroy();
		}
	}

	/** One action of the script, then a moment for the app to answer. */
	void step(String line) throws Exception {
		// At most three words: action, argument and the rest, so "type field hello world" types
		// "hello world".
		step(line.split("\\s+", 3));
		idle(300);
		// Runs after the idle so an activity started by the step is picked up.
		followStartedActivity();
	}

	private void step(String[] a) throws Exception {
		String arg = a.length > 1 ? a[1] : "";
		switch (a[0]) {
		case "attach": attach(arg, true); break;
		case "detach":
			// The device leaves the shadow UsbManager before the detach broadcast, so the app
			// cannot find it there while handling the broadcast.
			UsbDevice d = devices.remove(arg);
			UsbHostDevices.detach(context, d);
			context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
			break;
		case "menu":
			// Prepared first so enabled and visible states match what a person would see.
			front.onPrepareOptionsMenu(menu);
			MenuItem item = menu.findItem(id(arg));
			// An item with a submenu is not selected; a script names the submenu's items directly.
			if (item.hasSubMenu()) {
				break;
			}
			front.onOptionsItemSelected(item);
			break;
		case "click": view(arg).performClick(); break;
		// Finds the first CompoundButton in the named view or its children, so a labelled row
		// works too; it is turned on unless the third word is "off".
		case "check": ((CompoundButton) find(view(arg), CompoundButton.class)).setChecked(a.length < 3 || !a[2].equals("off")); break;
		case "type": ((EditText) view(arg)).setText(a.length > 2 ? a[2] : ""); break;
		case "seek":
			SeekBar bar = (SeekBar) find(view(arg), SeekBar.class);
			// SeekBar has no getter for its listener, so it is read by reflection; the start and
			// stop tracking calls wrap the change as a drag would.
			SeekBar.OnSeekBarChangeListener l = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
			if (l != null) {
				l.onStartTrackingTouch(bar);
			}
			// setProgressInternal(progress, fromUser true, animate false), so the listener sees
			// the change as the user's own.
			ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
					ClassParameter.from(int.class, Integer.parseInt(a[2])), ClassParameter.from(boolean.class, true),
					ClassParameter.from(boolean.class, false));
			if (l != null) {
				l.onStopTrackingTouch(bar);
			}
			break;
		case "button":
			// Any word other than positive or negative clicks the neutral button.
			int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
					: arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
			((AlertDialog) topDialog()).getButton(which).performClick();
			break;
		case "row":
			// Clicks row pos of the first ListView in the top dialog or front window, with a row
			// view built fresh from the adapter.
			ListView list = (ListView) find(root(), ListView.class);
			int pos = Integer.parseInt(arg);
			list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
			break;
		// A tap at the preview's centre; "pinch in" closes the fingers with a negative spread, any
		// other argument spreads them.
		case "tap": touch(preview(), 1, 0f); break;
		case "pinch": touch(preview(), 2, arg.equals("in") ? -0.3f : 0.3f); break;
		// Seconds may be fractional: "wait 1.5" idles 1500 ms.
		case "wait": idle((long) (Double.parseDouble(arg) * 1000)); break;
		case "back":
			// Back cancels the top dialog first and reaches the activity only when no dialog
			// shows.
			Dialog dialog = topDialog();
			if (dialog != null) {
				dialog.cancel();
			} else {
				front.onBackPressed();
			}
			break;
		case "broadcast": context.sendBroadcast(new Intent(arg)); break;
		case "screenshot": screenshot(arg.isEmpty() ? "screen" : arg); break;
		// Nothing to do: run prints the screen after every line.
		case "screen": break;
		default: System.out.println("  unknown action " + a[0]);
		}
	}

	private void attach(String name, boolean broadcast) {
		// "camera2" gives camera(2), "mic" the microphone, and any other name the thermal camera.
		UsbDevice d = name.startsWith("camera") ? UsbHostDevices.camera(Integer.parseInt(name.substring(6)))
				: name.equals("mic") ? UsbHostDevices.microphone() : UsbHostDevices.thermal();
		// A second attach under the same name replaces the map entry.
		devices.put(name, UsbHostDevices.attach(context, d));
		if (broadcast) {
			context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
		}
	}

	/** Real time passes while the main looper runs what falls due. */
	void idle(long millis) throws InterruptedException {
		// A do-while, so even idle(0) runs the looper and the display once.
		long end = System.currentTimeMillis() + millis;
		do {
			long start = SystemClock.uptimeMillis();
			Thread.sleep(20);
			// After 20 ms of real sleep the looper's clock is moved on by whatever part of 20 ms
			// SystemClock did not already advance, so emulated time keeps pace with real time
			// without running ahead of it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, 20 - (SystemClock.uptimeMillis() - start))));
			refreshDisplay();
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * The display's part: the window is drawn four times a second, and a finished activity is
	 * paused, stopped and destroyed.
	 */
	private void refreshDisplay() {
		View decor = front.getWindow().getDecorView();
		// At most four draws a second and only once the window is laid out; drawing into a
		// throwaway bitmap runs the views' onDraw as a screen would.
		if (System.currentTimeMillis() - lastDraw >= 250 && decor.getWidth() > 0) {
			lastDraw = System.currentTimeMillis();
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		// A finishing MainActivity is destroyed here, so a quit takes effect without a further
		// step.
		if (main.get().isFinishing()) {
			stop();
		}
	}

	private void followStartedActivity() {
		// Each started intent is taken only once; only SaveFileListActivity is built and brought
		// to front, others are just printed with their data URI.
		Intent next = shadowOf(front).getNextStartedActivity();
		if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(SaveFileListActivity.class.getName())) {
			front = Robolectric.buildActivity(SaveFileListActivity.class, next).setup().get();
		} else if (next != null) {
			System.out.println("  started: " + next + (next.getData() != null ? " " + next.getData() : ""));
		}
		// When the file list finishes, the front goes back to MainActivity.
		if (front != main.get() && front.isFinishing()) {
			front = main.get();
		}
	}

	private int id(String name) {
		// getIdentifier gives 0 for an unknown name, which then matches no view.
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	Dialog topDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches from the last shown dialog backwards for one still showing, since dismissed
		// dialogs stay in the list.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The message of the dialog in front. */
	String alert() {
		// Needs an AlertDialog in front.
		return shadowOf((AlertDialog) topDialog()).getMessage().toString();
	}

	private View root() {
		Dialog dialog = topDialog();
		// A showing dialog takes the input ahead of the activity's window.
		return dialog != null ? dialog.getWindow().getDecorView() : front.getWindow().getDecorView();
	}

	/** The view with that id name, or else the row whose label starts with the name ('_' for ' '). */
	View view(String name) {
		// Looks in the top dialog, then in the front window, then by label; e.g. "Record_audio"
		// finds a text beginning "Record audio" and returns its parent row.
		View v = root().findViewById(id(name));
		v = v != null ? v : front.getWindow().getDecorView().findViewById(id(name));
		return v != null ? v : labelled(root(), name.replace('_', ' '));
	}

	private static View labelled(View v, String label) {
		// CompoundButtons are left out because they are TextViews whose own text would match;
		// returning the parent lets click and check reach the whole row.
		if (v instanceof TextView && !(v instanceof CompoundButton) && ((TextView) v).getText().toString().startsWith(label)) {
			return (View) v.getParent();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = labelled(((ViewGroup) v).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits, with the main looper running, until done holds; fails after the given time. */
	void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is tested before each 100 ms idle, so a condition already true returns at
		// once, and it fails only once the deadline has passed with it still false.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(100);
		}
	}

	/** The preview as it is drawn now. */
	Bitmap previewShot() {
		GLView v = preview();
		// Draws the preview alone at its own size, so tests read its pixels without the rest of
		// the window.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static View find(View v, Class<?> type) {
		// Depth first, the view itself included; the first match wins.
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	GLView preview() {
		// Always the preview of MainActivity's window, even while the file list is in front.
		return (GLView) find(main.get().getWindow().getDecorView(), GLView.class);
	}

	/** A tap with one pointer, or a pinch with two spreading by the given share of the width. */
	private void touch(View v, int pointers, float spread) throws InterruptedException {
		// d is the fingers' starting distance from the centre: width/3 for closing, width/8 for
		// spreading, so on an 800 px view a pinch out runs from 100 to 220 px and a pinch in from
		// about 267 to 147 px, after the five moves below.
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f, d = v.getWidth() / (spread < 0 ? 3f : 8f);
		long t = SystemClock.uptimeMillis();
		// The first finger lands at cx − d for a pinch, where pointer 0 sits at s = 0; for a tap
		// (pointers - 1 = 0) it lands at the centre.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - (pointers - 1) * d, cy, 0));
		if (pointers == 2) {
			MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
			props[1].id = 1;
			for (int s = 0; s <= 5; s++) {
				float w = d + s * spread * v.getWidth() / 10f;
				MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
				c[0].x = cx - w;
				c[1].x = cx + w;
				c[0].y = c[1].y = cy;
				// s = 0 puts the second finger (index 1) down; s = 1…5 are moves 20 ms apart, each
				// changing the distance by spread × width/10.
				int action = s == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * s, action, 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			// The second finger lifts at +120 ms, after the last move at +100.
			t += 120;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props,
					new MotionEvent.PointerCoords[] { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() }, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The last finger lifts 50 ms later, at the centre; for a tap that is the whole gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
	}

	private void print() throws IOException {
		System.out.println("  title: " + front.getTitle() + (front.getActionBar() != null && !front.getActionBar().isShowing() ? " (action bar hidden)" : "")
				+ (front.isFinishing() ? " [finished]" : ""));
		// The menu is printed only when MainActivity is in front and running.
		if (front == main.get() && !front.isFinishing()) {
			System.out.println("  menu: " + String.join(" ", visibleMenu()));
		}
		List<String> texts = screenTexts();
		if (!texts.isEmpty()) {
			System.out.println("  screen: " + String.join(" | ", texts));
		}
		Dialog dialog = topDialog();
		if (dialog != null) {
			List<String> views = new ArrayList<>();
			texts(dialog.getWindow().getDecorView(), views);
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " :: " + String.join(" | ", views));
		}
		for (String toast : toasts()) {
			System.out.println("  toast: " + toast);
		}
		for (File f : files(Environment.getExternalStorageDirectory(), new ArrayList<>())) {
			// Files are listed with their sizes; a .mp4 other than the one being recorded now gets
			// a summary of its chunks.
			System.out.println("  file: " + f.getPath() + (f.isDirectory() ? "/" : " " + f.length() + " bytes")
					+ (f.getName().endsWith(".mp4") && !f.getPath().equals(UsbCameraManager.getInstance().getRecordingFile()) ? recording(f) : ""));
		}
	}

	/** What a finished recording of the stand-in recorder holds: its header, frames and seconds of sound. */
	private static String recording(File f) throws IOException {
		// The header text is the first H chunk; the seconds of sound come from the total bytes of
		// the A chunks.
		String header = new String(chunks(f, 'H').get(0), StandardCharsets.US_ASCII);
		long pcm = 0;
		for (byte[] data : chunks(f, 'A')) {
			pcm += data.length;
		}
		// audio=RATE/CHANNELS/ENCODING (AudioFormat's: 3 is 8-bit, else 16-bit)
		String[] audio = header.substring(header.indexOf("audio=") + 6).split("/");
		// Bytes per second of PCM: "audio=44100/2/2" gives 44100 × 2 × 2 = 176400, so 352800 bytes
		// of A chunks read as 2.0 s.
		double perSecond = Double.parseDouble(audio[0]) * Integer.parseInt(audio[1]) * (audio[2].equals("3") ? 1 : 2);
		return String.format(" (%s; %d frames, %.1f s of sound)", header, chunks(f, 'V').size(), pcm == 0 ? 0 : pcm / perSecond);
	}

	/** The data of the chunks with the tag in a file of the stand-in recorder (RecorderDevice). */
	static List<byte[]> chunks(File file, char tag) throws IOException {
		return chunks(file, tag, new ArrayList<>());
	}

	/** The same, with the chunks' times (microseconds since the start) added to micros. */
	static List<byte[]> chunks(File file, char tag, List<Long> micros) throws IOException {
		List<byte[]> out = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// After an 8-byte file header, each chunk is a 1-byte tag, a 4-byte length, an 8-byte
			// time and the data, all big-endian as DataInputStream reads them.
			in.skipBytes(8);
			// Reading stops once the stream reports no more bytes available.
			while (in.available() > 0) {
				char t = (char) in.readByte();
				byte[] data = new byte[in.readInt()];
				long time = in.readLong();
				in.readFully(data);
				if (t == tag) {
					out.add(data);
					micros.add(time);
				}
			}
		}
		return out;
	}

	MainActivity activity() {
		return main.get();
	}

	/** The activity in front: MainActivity, or the file list it started. */
	Activity front() {
		return front;
	}

	/** What the front window shows as text, the overlay's drawn texts included. */
	List<String> screenTexts() {
		List<String> out = new ArrayList<>();
		texts(front.getWindow().getDecorView(), out);
		return out;
	}

	/** The ids of the visible options-menu items, a submenu's items after its title. */
	List<String> visibleMenu() {
		front.onPrepareOptionsMenu(menu);
		List<String> out = new ArrayList<>();
		menuItems(menu, out, "");
		return out;
	}

	/** The toasts shown since the last call. */
	List<String> toasts() {
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		List<String> out = new ArrayList<>();
		// toastsSeen advances, so each toast is returned by one call only; the text is read from
		// the shadow's field by reflection.
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			out.add(ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
		}
		return out;
	}

	private static void menuItems(android.view.Menu m, List<String> out, String prefix) {
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.isVisible()) {
				// The id's resource name, with "(disabled)" after it; submenu items are prefixed
				// with the submenu's title and "/", e.g. "Settings/menu_x".
				out.add(prefix + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(item.getItemId())
						+ (item.isEnabled() ? "" : "(disabled)"));
				if (item.hasSubMenu()) {
					menuItems(item.getSubMenu(), out, prefix + item.getTitle() + "/");
				}
			}
		}
	}

	/** The texts a person reads: labelled views with their states, and what is drawn as text. */
	private static void texts(View v, List<String> out) {
		// An invisible view is left out with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only app resource ids (top byte 0x7f) are named, so framework views print their text
		// without a name.
		String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) + "=" : "";
		if (v instanceof CompoundButton) {
			// A check box or switch prints as "[x] label" when checked and "[ ] label" when not.
			out.add(name + "[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((TextView) v).getText());
		} else if (v instanceof TextView && (((TextView) v).length() > 0 || v instanceof EditText)) {
			// An EditText prints in angle brackets even when empty; any other TextView prints only
			// when it has text.
			out.add(name + (v instanceof EditText ? "<" + ((TextView) v).getText() + ">" : ((TextView) v).getText()));
		} else if (v instanceof ProgressBar) {
			// Progress prints as value/max, e.g. "40/100".
			out.add(name + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax());
		} else if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			// Rows are the adapter's items as strings; the list's child views are not walked.
			for (int i = 0; i < list.getCount(); i++) {
				out.add(name + "row " + i + ": " + list.getItemAtPosition(i));
			}
			return;
		} else if (!(v instanceof ViewGroup) && v.getWidth() > 0) {
			// Leaf views are drawn into a Canvas that records drawText calls, so text a custom
			// view paints, such as the overlay's, is caught; only the String, x, y, Paint overload
			// is recorded.
			v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					out.add(text);
				}
			});
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The files and folders below dir, depth first. */
	static List<File> files(File dir, List<File> out) {
		// listFiles gives null for a plain file, which ends the recursion there; each folder is
		// added before what it holds.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				out.add(f);
				files(f, out);
			}
		}
		return out;
	}

	private void screenshot(String name) throws Exception {
		save(front.getWindow().getDecorView(), name + ".png");
		// A dialog has its own window, so it is saved as a second file.
		if (topDialog() != null) {
			save(topDialog().getWindow().getDecorView(), name + "-dialog.png");
		}
	}

	private static void save(View v, String file) throws Exception {
		// At least 1×1, so a view not yet laid out still gives a file; it is written relative to
		// the working directory.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: " + new File(file).getAbsolutePath());
	}
}
