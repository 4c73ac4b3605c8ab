package telvezo.usb;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for a UVC camera behind the native USB driver: no camera exists here. Each attached
 * video-class device gets one, kept by device name with its control values. It offers MJPEG
 * 640x480 at 30, 15 and 10 fps and 1280x720 at 15 and 10 fps, and uncompressed YUY2 640x480 (30
 * fps) and 1280x720 (10 fps). Its picture is the image files of the folder named by the system
 * property telvezo.stub.camera.dir, one a frame, cycled and scaled, else a moving colour pattern;
 * zoom, pan/tilt, brightness and contrast are applied to it. The device 0x2588:0x2300 is a thermal
 * camera instead: one USER_UE 80x64 format whose frames are 16-bit little-endian temperatures in
 * 1/100 K, read from the file named by telvezo.stub.thermal.file (raw frames, cycled), else a
 * moving warm spot. A driver thread delivers the frames at the format's rate: the payload, or RGB565
 * rows (decoded from the payload, flipped as set) when decoding.
 */
final class UvcCamera {

	static final String DIR_PROPERTY = "telvezo.stub.camera.dir";
	static final String THERMAL_PROPERTY = "telvezo.stub.thermal.file";
	static final int THERMAL_VID = 0x2588, THERMAL_PID = 0x2300;

	// PayloadType and EncodeType ordinals.
	private static final int MJPEG = 0, UNCOMPRESSED = 1, UNKNOWN = 0, YUY2 = 1, USER_UE = 4;
	private static final int[] CAMERA_FORMATS = {
		MJPEG, UNKNOWN, 640, 480, 333333, MJPEG, UNKNOWN, 640, 480, 666666, MJPEG, UNKNOWN, 640, 480, 1000000,
		MJPEG, UNKNOWN, 1280, 720, 666666, MJPEG, UNKNOWN, 1280, 720, 1000000,
		UNCOMPRESSED, YUY2, 640, 480, 333333, UNCOMPRESSED, YUY2, 1280, 720, 1000000 };
	private static final int[] THERMAL_FORMATS = { UNCOMPRESSED, USER_UE, 80, 64, 1158301 };

	private static final int CT = 1, PU = 2, AE_MODE = 2, FOCUS_ABS = 6, FOCUS_AUTO = 8, ZOOM = 11, PAN_TILT = 13,
			BRIGHTNESS = 2, CONTRAST = 3, PAN_TILT_LIMIT = 648000;
	/** unit, selector, flags (1 supported, 2 settable), min, max, default, resolution. */
	private static final long[][] CAMERA_CONTROLS = {
		{ CT, AE_MODE, 3, 1, 8, 8, 1 }, { CT, 4, 3, 3, 2047, 156, 1 }, { CT, FOCUS_ABS, 3, 0, 250, 0, 5 },
		{ CT, FOCUS_AUTO, 3, 0, 1, 1, 1 }, { CT, ZOOM, 3, 100, 400, 100, 1 },
		{ CT, PAN_TILT, 3, pack(-PAN_TILT_LIMIT, -PAN_TILT_LIMIT), pack(PAN_TILT_LIMIT, PAN_TILT_LIMIT), 0, 3600 },
		{ PU, 1, 3, 0, 2, 1, 1 }, { PU, BRIGHTNESS, 3, -64, 64, 0, 1 }, { PU, CONTRAST, 3, 0, 100, 50, 1 },
		{ PU, 4, 3, 0, 100, 0, 1 }, { PU, 5, 3, 0, 2, 1, 1 }, { PU, 6, 3, -40, 40, 0, 1 }, { PU, 7, 3, 0, 100, 64, 1 },
		{ PU, 8, 3, 0, 7, 3, 1 }, { PU, 9, 3, 72, 500, 100, 1 }, { PU, 10, 3, 2800, 6500, 4600, 10 }, { PU, 11, 3, 0, 1, 1, 1 } };
	private static final long[][] THERMAL_CONTROLS = { { PU, BRIGHTNESS, 3, -64, 64, 0, 1 } };

	private static final Map<String, UvcCamera> CAMERAS = new HashMap<String, UvcCamera>();
	private static boolean bridgeMissing;

	private final boolean thermal;
	private final Map<Long, Long> values = new HashMap<Long, Long>();

	// Stream state; the thread reads it.
	private Thread thread;
	private volatile boolean running;
	private UvcCallback sink;
	private int[] format;
	private int bufWidth, bufHeight, fifo, stride;
	private boolean decoding;
	private long libPtr;
	volatile long decodeProc;
	volatile boolean flipLR, flipUD, stillRequested;
	volatile int dropped, jpegErrors, bandwidthLevel, divider, queueSize;
	volatile RecorderDevice recorder;
	private int stillPayload = -1, stillWidth, stillHeight, stillBufWidth, stillBufHeight;
	private boolean stillDecoding;

	private UvcCamera(boolean thermal) {
		this.thermal = thermal;
		for (long[] c : thermal ? THERMAL_CONTROLS : CAMERA_CONTROLS)
			values.put(c[0] << 8 | c[1], c[5]);
	}

	/** Pan in the low 32 bits, tilt in the high 32 bits. */
	static long pack(int pan, int tilt) {
		return (long) tilt << 32 | (pan & 0xFFFFFFFFL);
	}

	static void open(long[] out, long device, int ifNum) throws UsbException {
		final DriverHost.Device d = DriverHost.find(device, DriverHost.Device.class);
		if (d == null)
			throw new UsbException(ErrorCode.FAILED_GET_USB_DESCRIPTOR);
		UvcCamera cam;
		synchronized (CAMERAS) {
			cam = CAMERAS.get(d.name + '#' + ifNum);
			if (cam == null) {
				cam = new UvcCamera(d.vendorId == THERMAL_VID && d.productId == THERMAL_PID);
				CAMERAS.put(d.name + '#' + ifNum, cam);
			}
		}
		// The host's decode settings start afresh; the controls stay with the camera.
		synchronized (cam) {
			cam.flipLR = cam.flipUD = false;
			cam.decodeProc = 0;
			cam.stride = 0;
		}
		out[0] = DriverHost.register(cam);
	}

	static void close(long h) {
		final UvcCamera cam = DriverHost.find(h, UvcCamera.class);
		if (cam != null)
			cam.stop();
		DriverHost.release(h);
	}

	static UvcCamera get(long h) throws UsbException {
		final UvcCamera cam = DriverHost.find(h, UvcCamera.class);
		if (cam == null)
			throw new UsbException(ErrorCode.INVALID_CALLING_SEQUENCE);
		return cam;
	}

	int[] formats() {
		return (thermal ? THERMAL_FORMATS : CAMERA_FORMATS).clone();
	}

	long[] controls() {
		final long[][] rows = thermal ? THERMAL_CONTROLS : CAMERA_CONTROLS;
		final long[] flat = new long[rows.length * 7];
		for (int i = 0; i < rows.length; i++)
			System.arraycopy(rows[i], 0, flat, i * 7, 7);
		return flat;
	}

	synchronized long getControl(int unit, int code) {
		final Long v = values.get((long) unit << 8 | code);
		return v == null ? 0 : v;
	}

	synchronized void setControl(int unit, int code, long v) throws UsbException {
		for (long[] c : thermal ? THERMAL_CONTROLS : CAMERA_CONTROLS) {
			if (c[0] != unit || c[1] != code)
				continue;
			final boolean ok = code == PAN_TILT && unit == CT
					? Math.abs((int) (v >> 32)) <= PAN_TILT_LIMIT && Math.abs((int) v) <= PAN_TILT_LIMIT
					: v >= c[3] && v <= c[4];
			if (!ok)
				throw new UsbException(ErrorCode.INVALID_VALUE);
			values.put((long) unit << 8 | code, v);
			return;
		}
		throw new UsbException(ErrorCode.UNSUPPORTED_OPERATION);
	}

	/** One-push focus: the lens moves to the end of the scan range and auto focus turns off. */
	boolean onePushFocus(int range, int adjacent) {
		if (thermal)
			return false;
		try {
			setControl(CT, FOCUS_ABS, range == 1 ? 0 : range == 3 ? 250 : 125);
			setControl(CT, FOCUS_AUTO, 0);
			return true;
		} catch (UsbException ex) {
			return false;
		}
	}

	synchronized void setResolution(int w, int h, int stride) {
		this.stride = stride;
	}

	synchronized void startStill(int payload, int w, int h, int bufW, int bufH, boolean decode) throws UsbException {
		if (w <= 0 || h <= 0 || bufW < w)
			throw new UsbException(ErrorCode.INVALID_FRAME_SIZE);
		stillPayload = payload;
		stillWidth = w;
		stillHeight = h;
		stillBufWidth = bufW;
		stillBufHeight = Math.max(bufH, h);
		stillDecoding = decode;
	}

	synchronized void start(UvcCallback cb, int payload, int enc, int w, int h, int interval, int bufW, int bufH,
			boolean decode, int fifoSize, long lib, long proc) throws UsbException {
		if (thread != null)
			throw new UsbException(ErrorCode.STREAMING_STARTED);
		final int[] f = formats();
		int[] best = null;
		for (int i = 0; i < f.length; i += 5) {
			if (f[i] != payload || f[i + 2] != w || f[i + 3] != h || (enc != UNKNOWN && f[i + 1] != enc))
				continue;
			if (best == null || Math.abs(f[i + 4] - interval) < Math.abs(best[4] - interval))
				best = Arrays.copyOfRange(f, i, i + 5);
		}
		if (best == null)
			throw new UsbException(ErrorCode.INVALID_FRAME_SIZE);
		if (decode && bufW < w)
			throw new UsbException(ErrorCode.TOO_SMALL_BUFFER_SIZE);
		sink = cb;
		format = best;
		bufWidth = bufW;
		bufHeight = bufH;
		decoding = decode;
		fifo = Math.max(1, fifoSize);
		libPtr = lib;
		decodeProc = proc;
		dropped = 0;
		stillRequested = false;
		running = true;
		thread = new Thread(this::run, "uvc-camera");
		thread.setDaemon(true);
		thread.start();
	}

	void stop() {
		final Thread t;
		synchronized (this) {
			t = thread;
			thread = null;
			running = false;
			notifyAll();
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	int[] currentFormat() {
		return format;
	}

	private void run() {
		final int w = format[2], h = format[3];
		final long period = format[4] * 100L;
		final byte[][] buffers = new byte[fifo][];
		final long start = System.nanoTime();
		long n = 0;
		int next = 0;
		try {
			while (waitUntil(start + n * period)) {
				final int[] rgb = thermal ? null : render(w, h, n);
				final byte[] payload = thermal ? thermalFrame(n) : format[0] == MJPEG ? jpeg(rgb, w, h) : yuy2(rgb, w, h);
				final RecorderDevice rec = recorder;
				if (rec != null)
					rec.video(payload, payload.length);
				if (stillRequested) {
					stillRequested = false;
					still(rgb != null ? rgb : thermalGray(payload, w, h), w, h);
				}
				if (!decoding) {
					sink.onFrame(payload, payload.length);
				} else {
					if (buffers[next] == null)
						buffers[next] = new byte[Math.max(bufWidth * bufHeight, rowStride() * h) * 2];
					final byte[] out = buffers[next];
					next = (next + 1) % buffers.length;
					if (decode(payload, w, h, out))
						sink.onFrame(out, out.length);
					else
						jpegErrors++;
				}
				n++;
				// Frames whose time passed while the listener was busy are skipped.
				final long late = System.nanoTime() - (start + n * period);
				if (late >= period) {
					dropped += (int) (late / period);
					n += late / period;
				}
			}
		} catch (Throwable ex) {
			if (running)
				sink.onError(ex instanceof UsbException ? ex : new UsbException(ErrorCode.ERROR_IN_DRIVER, ex));
		}
	}

	private synchronized boolean waitUntil(long due) throws InterruptedException {
		long ms;
		while (running && (ms = (due - System.nanoTime()) / 1000000) > 0)
			wait(ms);
		return running;
	}

	private int rowStride() {
		return stride > 0 ? stride : bufWidth;
	}

	private static List<int[]> images;

	/** The images of the folder, each as width, height, then its pixels. */
	private static synchronized List<int[]> images() {
		if (images == null) {
			images = new ArrayList<int[]>();
			final String dir = System.getProperty(DIR_PROPERTY);
			final File[] files = dir == null ? null : new File(dir).listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File file : files) {
					try {
						final BufferedImage img = ImageIO.read(file);
						if (img == null)
							continue;
						final int[] px = new int[2 + img.getWidth() * img.getHeight()];
						px[0] = img.getWidth();
						px[1] = img.getHeight();
						img.getRGB(0, 0, px[0], px[1], px, 2, px[0]);
						images.add(px);
					} catch (IOException ex) {
						// Not an image.
					}
				}
			}
		}
		return images;
	}

	/** The picture of frame n: the source scaled to w x h, with zoom, pan/tilt, brightness, contrast. */
	int[] render(int w, int h, long n) {
		final List<int[]> imgs = images();
		final int[] src = imgs.isEmpty() ? null : imgs.get((int) (n % imgs.size()));
		final double view = 100.0 / getControl(CT, ZOOM);
		final long pt = getControl(CT, PAN_TILT);
		final double x0 = (1 - view) / 2 * (1 + (int) pt / (double) PAN_TILT_LIMIT);
		final double y0 = (1 - view) / 2 * (1 - (int) (pt >> 32) / (double) PAN_TILT_LIMIT);
		final int bright = (int) getControl(PU, BRIGHTNESS) * 2;
		final double contrast = getControl(PU, CONTRAST) / 50.0;
		final int[] px = new int[w * h];
		for (int y = 0; y < h; y++) {
			final double v = y0 + (y + 0.5) / h * view;
			for (int x = 0; x < w; x++) {
				final double u = x0 + (x + 0.5) / w * view;
				int c;
				if (src != null) {
					c = src[2 + (int) (v * src[1]) * src[0] + (int) (u * src[0])];
				} else if (Math.abs(u - (n % 90) / 90.0) < 0.01) {
					c = 0xFFFFFF;
				} else {
					c = (int) (u * 255) << 16 | (int) (v * 255) << 8 | (int) (n * 3 % 256);
				}
				px[y * w + x] = adjust(c >> 16 & 255, contrast, bright) << 16
						| adjust(c >> 8 & 255, contrast, bright) << 8 | adjust(c & 255, contrast, bright);
			}
		}
		return px;
	}

	private static int adjust(int c, double contrast, int bright) {
		return clamp((int) ((c - 128) * contrast + 128) + bright);
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}

	static byte[] jpeg(int[] rgb, int w, int h) throws IOException {
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, h, rgb, 0, w);
		final ByteArrayOutputStream out = new ByteArrayOutputStream(w * h / 4);
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** BT.601 YUY2: Y0 U Y1 V for each pixel pair. */
	static byte[] yuy2(int[] rgb, int w, int h) {
		final byte[] out = new byte[w * h * 2];
		for (int i = 0; i + 1 < w * h; i += 2) {
			final int a = rgb[i], b = rgb[i + 1];
			final int r = ((a >> 16 & 255) + (b >> 16 & 255)) / 2, g = ((a >> 8 & 255) + (b >> 8 & 255)) / 2,
					bl = ((a & 255) + (b & 255)) / 2;
			out[i * 2] = (byte) luma(a);
			out[i * 2 + 1] = (byte) (((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
			out[i * 2 + 2] = (byte) luma(b);
			out[i * 2 + 3] = (byte) (((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
		}
		return out;
	}

	private static int luma(int c) {
		return ((66 * (c >> 16 & 255) + 129 * (c >> 8 & 255) + 25 * (c & 255) + 128) >> 8) + 16;
	}

	static int[] fromYuy2(byte[] yuy2, int w, int h) {
		final int[] rgb = new int[w * h];
		for (int i = 0; i + 1 < w * h; i += 2) {
			final int u = (yuy2[i * 2 + 1] & 255) - 128, v = (yuy2[i * 2 + 3] & 255) - 128;
			for (int k = 0; k < 2; k++) {
				final int c = 298 * ((yuy2[i * 2 + k * 2] & 255) - 16);
				rgb[i + k] = clamp((c + 409 * v + 128) >> 8) << 16 | clamp((c - 100 * u - 208 * v + 128) >> 8) << 8
						| clamp((c + 516 * u + 128) >> 8);
			}
		}
		return rgb;
	}

	/** Decodes the payload into RGB565 rows of the stream's stride; false for a corrupt JPEG. */
	private boolean decode(byte[] payload, int w, int h, byte[] out) throws IOException {
		final int[] rgb;
		if (format[1] == USER_UE) {
			if (decodeProc != 0 && !bridgeMissing) {
				try {
					return decodeUserFrame(decodeProc, libPtr, payload, payload.length, w, h, out, rowStride()) == 0;
				} catch (UnsatisfiedLinkError ex) {
					bridgeMissing = true;
				}
			}
			rgb = thermalGray(payload, w, h);
		} else if (format[0] == MJPEG) {
			final BufferedImage img = ImageIO.read(new ByteArrayInputStream(payload));
			if (img == null || img.getWidth() != w || img.getHeight() != h)
				return false;
			rgb = img.getRGB(0, 0, w, h, null, 0, w);
		} else {
			rgb = fromYuy2(payload, w, h);
		}
		toRgb565(rgb, w, Math.min(h, out.length / 2 / rowStride()), rowStride(), flipLR, flipUD, out);
		return true;
	}

	/**
	 * The user decoder of USER_UE frames (the decode proc of the thermal library) when that library
	 * exports it; else the driver shows the temperatures in grey.
	 */
	private static native int decodeUserFrame(long proc, long lib, byte[] src, int srcLen, int w, int h, byte[] dst,
			int stride);

	/** Little-endian RGB565, the layout of an Android RGB_565 bitmap. */
	static void toRgb565(int[] rgb, int w, int h, int stride, boolean flipLR, boolean flipUD, byte[] out) {
		for (int y = 0; y < h; y++) {
			final int row = (flipUD ? h - 1 - y : y) * stride;
			for (int x = 0; x < w; x++) {
				final int c = rgb[y * w + x];
				final int v = (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31);
				final int i = (row + (flipLR ? w - 1 - x : x)) * 2;
				out[i] = (byte) v;
				out[i + 1] = (byte) (v >> 8);
			}
		}
	}

	private static byte[] thermalFile;

	/** Frame n of the thermal camera: 80x64 temperatures in 1/100 K, 16-bit little-endian. */
	private static byte[] thermalFrame(long n) throws IOException {
		final int size = 80 * 64 * 2;
		synchronized (UvcCamera.class) {
			final String path = System.getProperty(THERMAL_PROPERTY);
			if (thermalFile == null && path != null)
				thermalFile = Files.readAllBytes(new File(path).toPath());
		}
		final byte[] out = new byte[size];
		if (thermalFile != null && thermalFile.length >= size) {
			System.arraycopy(thermalFile, (int) (n % (thermalFile.length / size)) * size, out, 0, size);
			return out;
		}
		final double cx = 40 + 20 * Math.cos(n / 20.0), cy = 32 + 12 * Math.sin(n / 20.0);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 80; x++) {
				final double d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
				final int t = (int) (29315 + y * 5 + 1600 * Math.exp(-d2 / 40));
				out[(y * 80 + x) * 2] = (byte) t;
				out[(y * 80 + x) * 2 + 1] = (byte) (t >> 8);
			}
		return out;
	}

	/** Temperatures in grey, the coldest black and the warmest white. */
	private static int[] thermalGray(byte[] raw, int w, int h) {
		final int[] t = new int[w * h];
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < t.length; i++) {
			t[i] = (raw[i * 2] & 255) | (raw[i * 2 + 1] & 255) << 8;
			min = Math.min(min, t[i]);
			max = Math.max(max, t[i]);
		}
		for (int i = 0; i < t.length; i++) {
			final int g = max == min ? 128 : (t[i] - min) * 255 / (max - min);
			t[i] = g << 16 | g << 8 | g;
		}
		return t;
	}

	/** Delivers the picture as a still of the set size and payload. */
	private void still(int[] rgb, int w, int h) throws IOException {
		if (stillPayload < 0)
			return;
		final int sw = stillWidth, sh = stillHeight;
		final int[] px = new int[sw * sh];
		for (int y = 0; y < sh; y++)
			for (int x = 0; x < sw; x++)
				px[y * sw + x] = rgb[(y * h / sh) * w + x * w / sw];
		final byte[] out;
		if (stillDecoding) {
			out = new byte[stillBufWidth * stillBufHeight * 2];
			toRgb565(px, sw, sh, stillBufWidth, flipLR, flipUD, out);
		} else {
			out = stillPayload == MJPEG ? jpeg(px, sw, sh) : yuy2(px, sw, sh);
		}
		sink.onStill(out, out.length);
	}
}
