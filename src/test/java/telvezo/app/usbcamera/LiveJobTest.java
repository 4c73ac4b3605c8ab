package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import telvezo.stub.LiveServer;

/** Live streaming to the stand-in server on 127.0.0.1:5701 (the app's fixed port), and its refusals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LiveJobTest {
	private final AppStart app = new AppStart();
	private UsbCameraManager controller;

	@Before
	public void setUp() throws Exception {
		UsbCameraManager.createInstance();
		controller = UsbCameraManager.getInstance();
		app.start("camera1");
		app.waitFor(() -> app.activity().isMenuEnabled(R.id.menu_take_picture), 6000);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private void liveUse() throws Exception {
		app.step("menu menu_othersettings");
		app.step("check check_varcam");
		app.step("button positive");
		// Both the stored flag and the enabled live-on item must hold before the live menu is
		// used.
		app.waitFor(() -> controller.isVarcamUse() && app.activity().isMenuEnabled(R.id.menu_live_on), 6000);
	}

	private void liveOn() throws Exception {
		app.step("menu menu_live_on");
		app.step("type editText_live_serveraddr 127.0.0.1");
		app.step("click button_ok");
	}

	@Test
	public void liveStreamsTheCameraToTheServer() throws Exception {
		File out = Files.createTempDirectory("live").toFile();
		// out collects the server's files; the test counts them and decodes 000001.jpg.
		LiveServer server = new LiveServer(5701, out, null, null);
		Thread t = new Thread(server);
		// A daemon thread cannot keep the JVM alive if the server never returns.
		t.setDaemon(true);
		t.start();
		try {
			liveUse();
			liveOn();
			app.waitFor(() -> controller.isLiveConnected() && out.list().length >= 10, 6000);
			app.step("menu menu_live_off");
			assertFalse(controller.isLiveConnected());
		} finally {
			// Closed in finally, so the port is freed even when a wait fails.
			server.close();
		}
		byte[] jpeg = Files.readAllBytes(new File(out, "000001.jpg").toPath());
		Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The frame must arrive at 640x480.
		assertEquals(640, frame.getWidth());
		assertEquals(480, frame.getHeight());
	}

	@Test
	public void liveNeedsLiveUseAVgaFormatAndAServer() throws Exception {
		app.step("menu menu_live_on");
		// Without live use, live-on gives the varcam_alert_use alert instead of the address
		// dialog.
		assertEquals(app.activity().getString(R.string.varcam_alert_use), app.alert());
		app.step("button positive");
		liveUse();
		// Switching to HD makes live-on refuse with the format alert.
		app.step("menu menu_mjpeg_hd2");
		app.waitFor(() -> controller.isHdFormat() && app.activity().isMenuEnabled(R.id.menu_live_on), 6000);
		app.step("menu menu_live_on");
		assertEquals(app.activity().getString(R.string.varcam_alert_format), app.alert());
		app.step("button positive");
		app.step("menu menu_mjpeg_vga3");
		app.waitFor(() -> !controller.isHdFormat() && app.activity().isMenuEnabled(R.id.menu_live_on), 6000);
		app.toasts();
		liveOn();
		// This time no server listens on the port, so the connection error reaches a toast and the
		// live state stays off.
		app.waitFor(() -> app.toasts().toString().contains("Connection refused"), 6000);
		assertFalse(controller.isLiveConnected());
	}
}
