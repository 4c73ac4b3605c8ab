package telvezo.usb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a USB Audio Class microphone (with a speaker output) behind the native USB driver:
 * there is no device here. Its descriptors and configs are written in the byte layouts that
 * UsbAudioInterface parses; its feature units hold mute and volume controls (1/256 dB) that scale
 * the captured PCM. The PCM is read from the WAV file named by the system property
 * telvezo.stub.mic.wav (16-bit or 8-bit PCM, looped, resampled to the stream), else a 440 Hz tone.
 * Output writes and the monitor and filter switches are kept as state.
 */
final class UacMicrophone {

	static final String WAV_PROPERTY = "telvezo.stub.mic.wav";
	private static final Map<Long, UacMicrophone> MICS = new HashMap<Long, UacMicrophone>();
	private static long nextHandle = 0x7A000001L;

	private static final int INPUT_TERMINAL = 2, FEATURE_UNIT = 6, MUTE = 1, VOLUME = 2;
	private static final int VOL_MIN = -7680, VOL_MAX = 1536, VOL_RES = 256;
	/** Input configs then output configs: rate, channels, bytes per sample. */
	private static final int[][] IN_CONFIGS = { { 48000, 1, 2 }, { 44100, 1, 2 }, { 16000, 1, 2 } };
	private static final int[][] OUT_CONFIGS = { { 48000, 2, 2 }, { 44100, 2, 2 } };

	/** unit id, selector (control << 8 | channel): value. */
	private final Map<Long, long[]> controls = new HashMap<Long, long[]>();
	private final int[] rate = new int[2];
	private final boolean[] active = new boolean[2];
	private long framesRead, startNanos, bytesWritten;
	private boolean monitoring, filterEnabled;
	private int filterThreshold;
	private short[] wav;
	private int wavRate, wavChannels;

	private UacMicrophone() {
		// Units 2 (microphone path) and 5 (speaker path) are feature units; channel 0 is master.
		controls.put(key(2, MUTE << 8), new long[] { 0, 0, 1, 1 });
		controls.put(key(2, VOLUME << 8), new long[] { 0, VOL_MIN, VOL_MAX, VOL_RES });
		controls.put(key(5, VOLUME << 8), new long[] { -1280, VOL_MIN, VOL_MAX, VOL_RES });
	}

	private static long key(long unit, long selector) {
		return unit << 32 | selector;
	}

	static synchronized void open(long[] out, long deviceHandle, int ifNum) {
		out[0] = nextHandle++;
		MICS.put(out[0], new UacMicrophone());
	}

	static synchronized void close(long h) {
		MICS.remove(h);
		AudioTap.release(h);
	}

	static synchronized UacMicrophone get(long h) throws UsbException {
		final UacMicrophone m = MICS.get(h);
		if (m == null)
			throw new UsbException(ErrorCode.INVALID_CALLING_SEQUENCE);
		return m;
	}

	private static UacMicrophone find(long h) {
		synchronized (UacMicrophone.class) {
			return MICS.get(h);
		}
	}

	/** Two unit counts, then each unit: id, type, 16 reserved bytes, controls (46 bytes each). */
	static void readDescriptors(long h, byte[] dst) throws UsbException {
		get(h);
		final ByteBuffer b = ByteBuffer.wrap(dst).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 2).put((byte) 2);
		unit(b, 1, INPUT_TERMINAL);
		unit(b, 2, FEATURE_UNIT, MUTE, VOLUME);
		unit(b, 4, INPUT_TERMINAL);
		unit(b, 5, FEATURE_UNIT, VOLUME);
	}

	private static void unit(ByteBuffer b, int id, int type, int... ctrls) {
		b.putLong(id).put((byte) type).put(new byte[16]).putShort((short) ctrls.length);
		for (int c : ctrls) {
			b.putLong(c << 8).put((byte) c).put((byte) 3).put((byte) 0);
			b.putLong(c == MUTE ? 0 : VOL_MIN).putLong(c == MUTE ? 1 : VOL_MAX).putLong(c == MUTE ? 1 : VOL_RES);
			b.putLong(0).put((byte) 0).put((byte) 0).put((byte) 0);
		}
	}

	static int unitCount(long h) {
		return find(h) == null ? 0 : 4;
	}

	/** Two config counts, then each config: 4-byte rate, channels, bytes per sample. */
	static void readConfigs(long h, byte[] dst) throws UsbException {
		get(h);
		final ByteBuffer b = ByteBuffer.wrap(dst).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) IN_CONFIGS.length).put((byte) OUT_CONFIGS.length);
		for (int[] c : IN_CONFIGS)
			b.putInt(c[0]).put((byte) c[1]).put((byte) c[2]);
		for (int[] c : OUT_CONFIGS)
			b.putInt(c[0]).put((byte) c[1]).put((byte) c[2]);
	}

	synchronized void setControl(long unit, long selector, long value) throws UsbException {
		final long[] c = control(unit, selector);
		c[0] = Math.max(c[1], Math.min(c[2], value));
	}

	synchronized void getControl(long unit, long selector, long[] value) throws UsbException {
		value[0] = control(unit, selector)[0];
	}

	private long[] control(long unit, long selector) throws UsbException {
		final long[] c = controls.get(key(unit, selector));
		if (c == null)
			throw new UsbException(ErrorCode.INVALID_VALUE);
		return c;
	}

	synchronized void start(long h, int dir, int freq) throws UsbException {
		final int[] cfg = config(dir, freq);
		if (cfg == null)
			throw new UsbException(ErrorCode.INVALID_VALUE);
		rate[dir] = freq;
		active[dir] = true;
		if (dir == 0) {
			framesRead = 0;
			startNanos = System.nanoTime();
			AudioTap.open(h, freq, cfg[1], cfg[2]);
		}
	}

	private static int[] config(int dir, int freq) {
		for (int[] c : dir == 0 ? IN_CONFIGS : OUT_CONFIGS)
			if (c[0] == freq)
				return c;
		return null;
	}

	/** Ends the transfers of a direction (j(h, dir)). */
	synchronized void stop(int dir) {
		active[dir] = false;
		notifyAll();
	}

	/** Back to the zero-bandwidth setting (i(h, dir)). */
	synchronized void release(int dir) {
		active[dir] = false;
		rate[dir] = 0;
	}

	/** Blocks for the next 20 ms of PCM, paced in real time; returns its byte count. */
	int read(long h, byte[] dst) throws UsbException {
		final int n;
		synchronized (this) {
			if (!active[0])
				throw new UsbException(ErrorCode.STOPPED);
			if (wav == null && System.getProperty(WAV_PROPERTY) != null)
				loadWav(System.getProperty(WAV_PROPERTY));
			final int[] cfg = config(0, rate[0]);
			final int frames = Math.min(rate[0] / 50, dst.length / (cfg[1] * cfg[2]));
			final long due = startNanos + (framesRead + frames) * 1000000000L / rate[0];
			try {
				for (long wait; active[0] && (wait = due - System.nanoTime()) > 0;)
					wait(wait / 1000000L, (int) (wait % 1000000L));
			} catch (InterruptedException ex) {
				throw new UsbException(ErrorCode.INTERRUPTED);
			}
			if (!active[0])
				throw new UsbException(ErrorCode.STOPPED);
			final double gain = controls.get(key(2, MUTE << 8))[0] != 0 ? 0
					: Math.pow(10, controls.get(key(2, VOLUME << 8))[0] / 256.0 / 20);
			for (int i = 0; i < frames; i++) {
				final double s = sample(framesRead + i) * gain;
				final int v = (int) Math.max(-32768, Math.min(32767, Math.round(s)));
				for (int ch = 0; ch < cfg[1]; ch++) {
					final int o = (i * cfg[1] + ch) * cfg[2];
					if (cfg[2] == 1) {
						dst[o] = (byte) ((v >> 8) + 128);
					} else {
						dst[o] = (byte) v;
						dst[o + 1] = (byte) (v >> 8);
					}
				}
			}
			framesRead += frames;
			n = frames * cfg[1] * cfg[2];
			if (monitoring && active[1])
				bytesWritten += n;
		}
		AudioTap.write(h, dst, n);
		return n;
	}

	/** The mono sample at a frame index of the input stream. */
	private double sample(long frame) {
		if (wav == null || wav.length == 0)
			return 0.3 * 32767 * Math.sin(2 * Math.PI * 440 * frame / rate[0]);
		final long src = frame * wavRate / rate[0] % (wav.length / wavChannels);
		int sum = 0;
		for (int ch = 0; ch < wavChannels; ch++)
			sum += wav[(int) src * wavChannels + ch];
		return sum / (double) wavChannels;
	}

	private void loadWav(String path) {
		try {
			final ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
			b.position(12);
			int bits = 16;
			while (b.remaining() >= 8) {
				final int id = b.getInt(), len = b.getInt();
				if (id == 0x20746d66) { // "fmt "
					final int p = b.position();
					b.getShort();
					wavChannels = b.getShort();
					wavRate = b.getInt();
					b.position(p + 14);
					bits = b.getShort();
					b.position(p + len);
				} else if (id == 0x61746164) { // "data"
					final int n = Math.min(len, b.remaining()) / (bits / 8);
					final short[] pcm = new short[n - n % Math.max(1, wavChannels)];
					for (int i = 0; i < pcm.length; i++)
						pcm[i] = bits == 8 ? (short) (((b.get() & 0xff) - 128) << 8) : b.getShort();
					wav = wavChannels > 0 && wavRate > 0 ? pcm : new short[0];
					return;
				} else {
					b.position(b.position() + len + (len & 1));
				}
			}
		} catch (IOException | RuntimeException ex) {
			UsbUtil.logErrorWithCause("cannot read " + path, ex);
		}
		wav = new short[0];
	}

	synchronized void write(byte[] data, int sz) throws UsbException {
		if (!active[1])
			throw new UsbException(ErrorCode.STREAMING_NOT_STARTED);
		if (sz < 0 || sz > data.length)
			throw new UsbException(ErrorCode.INVALID_VALUE);
		bytesWritten += sz;
	}

	synchronized long getBytesWritten() {
		return bytesWritten;
	}

	static void setMonitoring(long h, boolean on) {
		final UacMicrophone m = find(h);
		if (m != null)
			m.monitoring = on;
	}

	static void setFilterEnabled(long h, boolean on) {
		final UacMicrophone m = find(h);
		if (m != null)
			m.filterEnabled = on;
	}

	synchronized void setFilterThreshold(int threshold) throws UsbException {
		if (threshold <= 0)
			throw new UsbException(ErrorCode.INVALID_VALUE);
		filterThreshold = threshold;
	}
}
