package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

	private String alert() {
		return shadowOf((AlertDialog) app.topDialog()).getMessage().toString();
	}

	private void liveUse() throws Exception {
		app.step("menu menu_othersettings");
		app.step("check check_varcam");
		app.step("button positive");
		waitFor(() -> controller.isVarcamUse() && app.activity().isMenuEnabled(R.id.menu_live_on));
	}

	private void liveOn() throws Exception {
		app.step("menu menu_live_on");
		app.step("type editText_live_serveraddr 127.0.0.1");
		app.step("click button_ok");
	}

	@Test
	public void liveStreamsTheCameraToTheServer() throws Exception {
		File out = Files.createTempDirectory("live").toFile();
		LiveServer server = new LiveServer(5701, out, null, null);
		Thread t = new Thread(server);
		t.setDaemon(true);
		t.start();
		try {
			liveUse();
			liveOn();
			waitFor(() -> controller.isLiveConnected() && out.list().length >= 10);
			app.step("menu menu_live_off");
			assertFalse(controller.isLiveConnected());
		} finally {
			server.close();
		}
		byte[] jpeg = Files.readAllBytes(new File(out, "000001.jpg").toPath());
		Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(640, frame.getWidth());
		assertEquals(480, frame.getHeight());
	}

	@Test
	public void liveNeedsLiveUseAVgaFormatAndAServer() throws Exception {
		app.step("menu menu_live_on");
		assertEquals(app.activity().getString(R.string.varcam_alert_use), alert());
		app.step("button positive");
		liveUse();
		app.step("menu menu_mjpeg_hd2");
		waitFor(() -> controller.isHdFormat() && app.activity().isMenuEnabled(R.id.menu_live_on));
		app.step("menu menu_live_on");
		assertEquals(app.activity().getString(R.string.varcam_alert_format), alert());
		app.step("button positive");
		app.step("menu menu_mjpeg_vga3");
		waitFor(() -> !controller.isHdFormat() && app.activity().isMenuEnabled(R.id.menu_live_on));
		app.toasts();
		liveOn();
		List<String> toasts = new ArrayList<>();
		waitFor(() -> {
			toasts.addAll(app.toasts());
			return toasts.toString().contains("Connection refused");
		});
		assertFalse(controller.isLiveConnected());
	}
}
