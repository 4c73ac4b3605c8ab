/*
 * Static helpers that forward calls to a UsbLogin, UsbDevice or UvcCallback object, or to UsbJNI's
 * static methods, adding argument checks on the way. The setters on devices and callbacks do
 * nothing when the target is null, and the boolean callback queries return false for a null
 * callback. The register and delete calls check their result buffer before anything is forwarded.
 * The delete calls also check the id first.
 */
package telvezo.usb;

import android.app.Activity;
import android.app.Service;

public class UsbHelper
{

	/**
	 * Only static members exist, so the private constructor keeps the class from being
	 * instantiated from outside.
	 */
	private UsbHelper() { }

	/***
	 * <p>execute the certification</p>
	 * @param api  login object
	 * @param name  name
	 * @param pass  password
	 * @return the result of the certification {@code true}  succeed,{@code false} fail
	 */
	public static boolean authenticate (UsbLogin api, String name, String pass)
	{
		// Here api must be non-null. The boolean is whatever the UsbLogin object reports.
		return api.authenticate (name, pass);
	}

	public static void setBilling (UsbDevice device, boolean exec)
	{
		// A null device makes this a no-op.
		if (device != null)
			device.setBilling (exec);
	}

	public static void syncCloud (UsbDevice device, byte[] DATA, String id, Service serv)
	{
		// Both device and service must be present, or nothing happens. DATA and id are passed on
		// unchecked.
		if (device != null && serv != null) {
			device.syncCloud (DATA, id, serv);
		}
	}

	public static int registerInActivity (Activity activity, byte[] HashKey,
			String userId, byte[] regCloudCard, int regSize)
	{
		// Only the array is checked: it must exist and hold at least 512 bytes. regSize goes to
		// UsbJNI as given and is not compared with the array length.
		if (regCloudCard == null || regCloudCard.length < 512) {
			throw new IllegalStateException ("The byte array is short.");
		}
		return UsbJNI.registerInActivity (activity, HashKey, userId, regCloudCard, regSize);
	}

	public static int registerInService (Service serv, byte[] HashKey,
			String userId, byte[] regCloudCard, int regSize)
	{
		if (regCloudCard == null || regCloudCard.length < 512) {
			throw new IllegalStateException ("The byte array is short.");
		}
		return UsbJNI.registerInService (serv, HashKey, userId, regCloudCard, regSize);
	}

	public static int deleteInActivity (Activity activity, byte[] HashKey,
			String userId, byte[] result, int resultSize)
	{
		// The id is checked before the buffer. A call with a null id and a short buffer therefore
		// reports the id message.
		if (userId == null) {
			throw new IllegalStateException ("Can't delete data. please set id.");
		}
		if (result == null || result.length < 512) {
			throw new IllegalStateException ("The byte array is short.");
		}
		return UsbJNI.deleteInActivity (activity, HashKey, userId, result, resultSize);
	}

	public static int deleteInService (Service serv, byte[] HashKey,
			String userId, byte[] result, int resultSize)
	{
		if (userId == null) {
			throw new IllegalStateException ("Can't delete data. please set id.");
		}
		if (result == null || result.length < 512) {
			throw new IllegalStateException ("The byte array is short.");
		}
		return UsbJNI.deleteInService (serv, HashKey, userId, result, resultSize);
	}

	/**
	 * These query wrappers do no checks of their own and pass every argument straight through.
	 */
	public static boolean isRegistered (Activity activity, byte[] hashKey, String userId) {
		return UsbJNI.isRegistered (activity, hashKey, userId);
	}

	public static int getStatus (Activity activity, byte[] hashKey) {
		return UsbJNI.getStatus (activity, hashKey);
	}

	public static boolean isRegisteredInService (Service serv, byte[] hashKey, String userId) {
		return UsbJNI.isRegisteredInService (serv, hashKey, userId);
	}

	public static boolean isOpened (UvcCallback callback)
	{
		boolean result;

		// A missing callback counts as not opened.
		if (callback == null) {
			result = false;
		} else {
			result = callback.isOpened ();
		}
		return result;
	}

	public static boolean setScanArea (UvcCallback callback, int scanRange, int adjacentScan)
	{
		boolean result;

		// false covers two cases: no callback at all, or the callback itself returning false.
		if (callback == null) {
			result = false;
		} else {
			result = callback.setScanArea (scanRange, adjacentScan);
		}
		return result;
	}

	public static boolean setAutoExposure (UvcCallback callback, boolean exec)
	{
		boolean result;

		if (callback == null) {
			result = false;
		} else {
			result = callback.setAutoExposure (exec);
		}
		return result;
	}

	public static boolean setAutoWhiteBalance (UvcCallback callback, boolean exec)
	{
		boolean result;

		if (callback == null) {
			result = false;
		} else {
			result = callback.setAutoWhiteBalance (exec);
		}
		return result;
	}

	public static void readJpegErrors (UvcCallback callback, int[] readErr)
	{
		// With a null callback, readErr is left exactly as the caller passed it.
		if (callback != null) {
			callback.readJpegErrors (readErr);
		}
	}

	public static void setDivider (UvcCallback callback, int div)
	{
		if (callback != null) {
			callback.setDivider (div);
		}
	}

	public static void setQueueSize (UvcCallback callback, int size)
	{
		if (callback != null) {
			callback.setQueueSize (size);
		}
	}

	public static void setTimeout (UsbDevice device, int timeout)
	{
		// A null device makes the timeout call a no-op.
		if (device != null) {
			device.setTimeout (timeout);
		}
	}
}
