package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import telvezo.UsbHostDevices;
import telvezo.app.usbcamera.db.BillingTermDatabase;
import telvezo.app.usbcamera.util.BillingHelper;
import telvezo.app.usbcamera.util.PayloadUtil;
import telvezo.app.usbcamera.util.Purchase;

/** The billing stand-in answers unpaid; the trial and the purchase paths of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {
	private Context context;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName()
				+ "/" + R.raw.camera_click), new ShadowMediaPlayer.MediaInfo(200, 0));
		UsbHostDevices.attach(context, UsbHostDevices.camera(1));
		UsbCameraManager.createInstance();
		BillingHelper.setTestPurchase(null);
	}

	@After
	public void tearDown() {
		if (main != null && !main.get().isDestroyed()) {
			main.pause().stop().destroy();
		}
	}

	private MainActivity start() throws InterruptedException {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 50 && !UsbCameraManager.getInstance().isCapturing(); i++) {
			idle(200);
		}
		idle(500);
		return main.get();
	}

	/** Real time passes (the camera runs on its own threads) while the main looper runs. */
	private static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
	}

	private List<String> overlayTexts(MainActivity a) {
		final List<String> out = new ArrayList<>();
		MainActivity.OverlayView v = ReflectionHelpers.getField(a, "overlayView");
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
				Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.add(text);
			}
		});
		return out;
	}

	private boolean billingOffered(MainActivity a) {
		return a.isMenuEnabled(R.id.menu_billing_regular);
	}

	private String buyAndReadAlert(MainActivity a) throws InterruptedException {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_billing_regular));
		idle(200);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void unpaidStartCountsDownAndEndsAfterTheTrial() throws Exception {
		MainActivity a = start();
		UsbCameraManager controller = UsbCameraManager.getInstance();
		assertTrue(controller.isTrialMode());
		assertTrue(billingOffered(a));
		String shown = overlayTexts(a).get(0);
		String remaining = context.getString(R.string.remaining_time) + " ";
		assertTrue(shown, shown.startsWith(remaining));
		int seconds = Integer.parseInt(shown.substring(remaining.length()));
		assertTrue(shown, seconds > 50 && seconds <= 60);
		assertTrue(buyAndReadAlert(a).startsWith(context.getString(R.string.failure_purchase)));
		assertFalse(controller.isRegularUser());

		// The trial runs from the first stream start, read with System.currentTimeMillis (which
		// Robolectric's clock does not move): the start is set 61 s back instead of waiting.
		ReflectionHelpers.setField(controller, "firstStartTimeMillis", System.currentTimeMillis() - 61000);
		overlayTexts(a);
		idle(300);
		assertTrue(a.isFinishing());
		main.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.trial_timeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordedPurchaseMakesTheUserRegular() throws Exception {
		BillingHelper.setTestPurchase(new Purchase(UsbCameraManager.REGULAR_USER_KEY, PayloadUtil.buildPayload(0)));
		long before = System.currentTimeMillis();
		MainActivity a = start();
		UsbCameraManager controller = UsbCameraManager.getInstance();
		assertTrue(controller.isRegularUser());
		assertFalse(controller.isTrialMode());
		assertFalse(billingOffered(a));
		long expires = new BillingTermDatabase(context).getExpireDate(UsbCameraManager.REGULAR_USER_KEY);
		assertTrue(expires >= before + 2592000000L && expires <= System.currentTimeMillis() + 2592000000L);
		String remaining = context.getString(R.string.remaining_time);
		for (String s : overlayTexts(a)) {
			assertFalse(s, s.startsWith(remaining));
		}
	}

	@Test
	public void purchaseWithAWrongPayloadIsRefused() throws Exception {
		MainActivity a = start();
		BillingHelper.setTestPurchase(new Purchase(UsbCameraManager.REGULAR_USER_KEY, PayloadUtil.buildPayload(1)));
		assertEquals(context.getString(R.string.failure_verify_purchase), buyAndReadAlert(a));
		assertTrue(UsbCameraManager.getInstance().isTrialMode());
	}
}
