package telvezo.usb;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native side of AudioCapture (the host-mic capture handle of the USB driver
 * library) and for the driver's PCM tap that the recorder reads: every capture handle, and every
 * UAC microphone handle, keeps the PCM it last captured (about one second, oldest dropped) until
 * read(handle, ...) takes it or a recording's start drops it (skip).
 */
final class AudioTap {

	private static final Map<Long, AudioTap> TAPS = new HashMap<Long, AudioTap>();
	private static long nextHandle = 0x7B000001L;

	private byte[] ring = new byte[4096];
	private int start, size;
	private int sampleRate, channels, bytesPerSample;
	private boolean muted;

	/** AudioCapture's a(long[]): a new capture handle in out[0]. */
	static synchronized void create(long[] out) {
		out[0] = nextHandle++;
		TAPS.put(out[0], new AudioTap());
	}

	static synchronized void release(long handle) {
		TAPS.remove(handle);
	}

	/** Registers a tap under a handle made elsewhere (UacMicrophone). */
	static synchronized void open(long handle, int rate, int channels, int bytesPerSample) {
		AudioTap t = TAPS.get(handle);
		if (t == null)
			TAPS.put(handle, t = new AudioTap());
		t.configure(rate, channels, bytesPerSample);
	}

	static synchronized void configure(long handle, int bufferSize, int rate, int channels, int bytesPerSample)
			throws UsbException {
		if (rate <= 0 || channels <= 0 || bytesPerSample <= 0 || bufferSize <= 0)
			throw new UsbException(ErrorCode.INVALID_VALUE);
		get(handle).configure(rate, channels, bytesPerSample);
	}

	static synchronized void setMuted(long handle, boolean muted) {
		final AudioTap t = TAPS.get(handle);
		if (t == null)
			throw new IllegalStateException();
		t.muted = muted;
	}

	/** Keeps len bytes of PCM for the recorder (silence while muted). */
	static synchronized void write(long handle, byte[] data, int len) throws UsbException {
		final AudioTap t = get(handle);
		if (len < 0 || len > data.length)
			throw new UsbException(ErrorCode.INVALID_VALUE);
		final int limit = Math.max(4096, t.sampleRate * t.channels * t.bytesPerSample);
		if (t.ring.length < limit) {
			final byte[] r = new byte[limit];
			t.copyOut(r, 0, t.size);
			t.ring = r;
			t.start = 0;
		}
		for (int i = 0; i < len; i++) {
			if (t.size == t.ring.length) {
				t.start = (t.start + 1) % t.ring.length;
				t.size--;
			}
			t.ring[(t.start + t.size) % t.ring.length] = t.muted ? 0 : data[i];
			t.size++;
		}
	}

	/**
	 * For the recorder stand-in: moves up to len bytes of the PCM kept for this capture or UAC
	 * handle into dst at off and returns their count (0 when none is waiting).
	 */
	static synchronized int read(long handle, byte[] dst, int off, int len) {
		final AudioTap t = TAPS.get(handle);
		if (t == null)
			return 0;
		final int n = Math.min(len, t.size);
		t.copyOut(dst, off, n);
		t.start = (t.start + n) % t.ring.length;
		t.size -= n;
		return n;
	}

	/** Drops the PCM kept so far: a recording holds only what is captured after its start. */
	static synchronized void skip(long handle) {
		final AudioTap t = TAPS.get(handle);
		if (t != null)
			t.start = t.size = 0;
	}

	private static AudioTap get(long handle) throws UsbException {
		final AudioTap t = TAPS.get(handle);
		if (t == null)
			throw new UsbException(ErrorCode.INVALID_CALLING_SEQUENCE);
		return t;
	}

	private void configure(int rate, int ch, int bps) {
		sampleRate = rate;
		channels = ch;
		bytesPerSample = bps;
		start = size = 0;
	}

	private void copyOut(byte[] dst, int off, int n) {
		for (int i = 0; i < n; i++)
			dst[off + i] = ring[(start + i) % ring.length];
	}
}
