package telvezo.app.usbcamera.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the app store's billing service: the purchases an inventory query found. */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
