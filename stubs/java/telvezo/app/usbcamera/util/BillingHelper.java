package telvezo.app.usbcamera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the app store's billing service, which is not here. It answers unpaid: the
 * inventory query succeeds with no purchase, a purchase flow fails, and activity results are not
 * handled. Only a test's own call to {@link #setTestPurchase} makes the next query or purchase
 * flow report a purchase.
 */
public class BillingHelper {
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase info);
	}

	private static Purchase testPurchase = null;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BillingHelper(Context context) {
	}

	/** For tests only: the next inventory query or purchase flow reports this purchase. */
	public static void setTestPurchase(Purchase purchase) {
		testPurchase = purchase;
	}

	private static Purchase takeTestPurchase() {
		Purchase p = testPurchase;
		testPurchase = null;
		return p;
	}

	/** Answers on the main thread, as the service does. */
	public void queryInventoryAsync(final InventoryListener listener) {
		final Inventory inventory = new Inventory();
		Purchase p = takeTestPurchase();
		if (p != null) {
			inventory.addPurchase(p);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(
						new BillingResult(RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final PurchaseListener listener, String developerPayload) {
		final Purchase p = takeTestPurchase();
		final BillingResult result = p == null
				? new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.")
				: new BillingResult(RESULT_OK, "Success");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(result, p);
			}
		});
	}

	/** No purchase flow starts an activity here, so no result is handled. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
