package telvezo.usb;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host part of the native USB driver library: its handles, the opened devices,
 * the key, the recorder's colour format, the licence sign-in (it always refuses: no licence server
 * exists here) and the cloud registration records (kept in memory).
 */
final class DriverHost {

	/** An opened device: what the driver learned from its file descriptor. */
	static final class Device {
		final String name;
		final int fd, vendorId, productId;
		final int speed = 3;
		int streamCount = 1, timeout;
		boolean billing;

		Device(String name, int fd, int vendorId, int productId) {
			this.name = name;
			this.fd = fd;
			this.vendorId = vendorId;
			this.productId = productId;
		}
	}

	/** The encoder's own colour format: YUV420SP. */
	static final int ENCODER_COLOR_FORMAT = 2;
	static volatile int recordColorFormat = ENCODER_COLOR_FORMAT;

	private static final Map<Long, Object> HANDLES = new HashMap<Long, Object>();
	private static final Map<String, byte[]> RECORDS = new HashMap<String, byte[]>();
	private static long nextHandle = 0x7C000001L;
	private static byte[] key = new byte[0];
	private static boolean started;

	private DriverHost() {
	}

	static synchronized long register(Object o) {
		final long h = nextHandle++;
		HANDLES.put(h, o);
		return h;
	}

	static synchronized void release(long h) {
		HANDLES.remove(h);
	}

	/** The object of a handle, or null when the handle is not one of that type. */
	static synchronized <T> T find(long h, Class<T> type) {
		final Object o = HANDLES.get(h);
		return type.isInstance(o) ? type.cast(o) : null;
	}

	static synchronized void start() {
		started = true;
	}

	static synchronized void stop() {
		started = false;
	}

	static synchronized void setKey(byte[] k) {
		key = k == null ? new byte[0] : k.clone();
	}

	/** The licence service does not exist here: sign-in is always refused. */
	static boolean authenticate(String name, String pass) {
		return false;
	}

	static void openDevice(long[] out, int fd, String name, int vid, int pid) throws UsbException {
		if (name == null)
			throw new UsbException(ErrorCode.FAILED_OPEN_DEVICE);
		out[0] = register(new Device(name, fd, vid, pid));
	}

	static void closeDevice(long h) {
		release(h);
	}

	private static String recordKey(byte[] hashKey, String userId) {
		return Arrays.toString(hashKey) + '/' + userId;
	}

	/** Keeps size bytes of the card under the key and user; 0 on success, -1 for a bad size. */
	static synchronized int register(byte[] hashKey, String userId, byte[] card, int size) {
		if (size < 0 || size > card.length || userId == null)
			return -1;
		RECORDS.put(recordKey(hashKey, userId), Arrays.copyOf(card, size));
		return 0;
	}

	/** Removes the record and copies it into result; 0 on success, 1 when there was none. */
	static synchronized int delete(byte[] hashKey, String userId, byte[] result, int size) {
		final byte[] rec = RECORDS.remove(recordKey(hashKey, userId));
		if (rec == null)
			return 1;
		System.arraycopy(rec, 0, result, 0, Math.min(Math.min(size, result.length), rec.length));
		return 0;
	}

	static synchronized boolean isRegistered(byte[] hashKey, String userId) {
		return RECORDS.containsKey(recordKey(hashKey, userId));
	}

	/** The number of users registered under the key. */
	static synchronized int status(byte[] hashKey) {
		final String prefix = Arrays.toString(hashKey) + '/';
		int n = 0;
		for (String k : RECORDS.keySet())
			if (k.startsWith(prefix))
				n++;
		return n;
	}

	/** Stores the data as the record of the user under the host's key. */
	static void syncCloud(long h, byte[] data, String id) {
		if (find(h, Device.class) != null && data != null)
			synchronized (DriverHost.class) {
				RECORDS.put(recordKey(key, id), data.clone());
			}
	}
}
