/*
 * Drives MainActivity through AppStart under Robolectric to check the billing paths. An unpaid
 * start runs a timed trial that ends with a toast. A purchase recorded in BillingHelper before the
 * start makes the user regular with a stored expiry. A purchase whose payload was built from 1
 * instead of 0 is refused. setUp recreates the UsbCameraManager singleton and clears the test
 * purchase, so no trial clock or purchase carries over between tests.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import telvezo.app.usbcamera.db.BillingTermDatabase;
import telvezo.app.usbcamera.util.BillingHelper;
import telvezo.app.usbcamera.util.PayloadUtil;
import telvezo.app.usbcamera.util.Purchase;

/** The billing stand-in answers unpaid; the trial and the purchase paths of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AppStart app = new AppStart();

	@Before
	public void setUp() {
		// A fresh manager per test, so the trial start time and regular-user state of an earlier
		// test are gone.
		UsbCameraManager.createInstance();
		BillingHelper.setTestPurchase(null);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Returns the activity only once the manager reports capturing, plus half a second of idling
	 * so the screen texts the tests read are in place.
	 */
	private MainActivity start() throws InterruptedException {
		app.start("camera1");
		app.waitFor(() -> UsbCameraManager.getInstance().isCapturing(), 10000);
		app.idle(500);
		return app.activity();
	}

	private boolean billingOffered(MainActivity a) {
		return a.isMenuEnabled(R.id.menu_billing_regular);
	}

	private String buyAndReadAlert() throws Exception {
		app.step("menu menu_billing_regular");
		return app.alert();
	}

	@Test
	public void unpaidStartCountsDownAndEndsAfterTheTrial() throws Exception {
		MainActivity a = start();
		UsbCameraManager controller = UsbCameraManager.getInstance();
		assertTrue(controller.isTrialMode());
		assertTrue(billingOffered(a));
		String remaining = context.getString(R.string.remaining_time) + " ";
		// If no countdown text is on screen, shown is "none" and the parse below fails the test.
		String shown = app.screenTexts().stream().filter(s -> s.startsWith(remaining)).findFirst().orElse("none");
		int seconds = Integer.parseInt(shown.substring(remaining.length()));
		// The bound 50 < s ≤ 60 leaves room for start, whose capture wait may take up to 10 s and
		// whose idle adds 0.5 s.
		assertTrue(shown, seconds > 50 && seconds <= 60);
		// With no test purchase set, the buy step reports failure_purchase and the user stays
		// unregular.
		assertTrue(buyAndReadAlert().startsWith(context.getString(R.string.failure_purchase)));
		assertFalse(controller.isRegularUser());

		// The trial runs from the first stream start, read with System.currentTimeMillis (which
		// Robolectric's clock does not move): the start is set 61 s back instead of waiting.
		// The next drawing of the overlay finishes the activity, and the display then ends it.
		app.toasts();
		ReflectionHelpers.setField(controller, "firstStartTimeMillis", System.currentTimeMillis() - 61000);
		app.waitFor(a::isFinishing, 1000);
		app.idle(100); // the toast that onPause posts is shown when the main looper runs next
		assertEquals(List.of(context.getString(R.string.trial_timeout)), app.toasts());
	}

	@Test
	public void recordedPurchaseMakesTheUserRegular() throws Exception {
		// A payload built from 0 passes verification; the refusal test below uses 1.
		BillingHelper.setTestPurchase(new Purchase(UsbCameraManager.REGULAR_USER_KEY, PayloadUtil.buildPayload(0)));
		long before = System.currentTimeMillis();
		MainActivity a = start();
		UsbCameraManager controller = UsbCameraManager.getInstance();
		assertTrue(controller.isRegularUser());
		assertFalse(controller.isTrialMode());
		assertFalse(billingOffered(a));
		long expires = new BillingTermDatabase(context).getExpireDate(UsbCameraManager.REGULAR_USER_KEY);
		// The expiry must be 2592000000 ms (30 days) after the moment of purchase, which falls
		// between before and the current time.
		assertTrue(expires >= before + 2592000000L && expires <= System.currentTimeMillis() + 2592000000L);
		String remaining = context.getString(R.string.remaining_time);
		for (String s : app.screenTexts()) {
			assertFalse(s, s.startsWith(remaining));
		}
	}

	@Test
	public void purchaseWithAWrongPayloadIsRefused() throws Exception {
		start();
		// Set after start, so the purchase is seen only by the buy step and not at startup.
		BillingHelper.setTestPurchase(new Purchase(UsbCameraManager.REGULAR_USER_KEY, PayloadUtil.buildPayload(1)));
		assertEquals(context.getString(R.string.failure_verify_purchase), buyAndReadAlert());
		// A refused purchase leaves the trial running.
		assertTrue(UsbCameraManager.getInstance().isTrialMode());
	}
}
