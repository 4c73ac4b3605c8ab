/*
 * Wraps one UVC video function once UsbDevice has opened it. parseDescriptors turns the driver's
 * flat int and long arrays into Format entries and two Units of Controls, and controls read and
 * write the device through the interface handle. startStream passes a format and a listener to the
 * driver, which then calls onFrame, onStill and onError from its own thread, gated by the volatile
 * streaming flag. stopAll, run when the device closes, stops the stream, drops the still listener
 * and releases the handle; formats and units from the last open remain.
 */
package telvezo.usb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A UVC video function: its formats, units and controls, and one stream plus still capture. The
 * driver delivers frames from its own thread at the format's frame rate.
 */
public final class UvcCallback extends UsbInterface {

	public enum PayloadType {
		/**
		 * Order matters: startStream sends the ordinal, and parseDescriptors maps driver numbers
		 * back through values().
		 */
		MJPEG, UNCOMPRESSED;

		public static PayloadType[] copyValues() {
			return values().clone();
		}
	}

	/** The pixel format of uncompressed payloads; MJPEG formats have UNKNOWN. */
	public enum EncodeType {
		/**
		 * Order matters here too, for the same reason as PayloadType.
		 */
		UNKNOWN, YUY2, UYVY, RGB565, USER_UE;

		public static EncodeType[] copyValues() {
			return values().clone();
		}
	}

	/** Frame interval in 100 ns units: 333333 is 30 fps. */
	public static final class Format {
		private final PayloadType payloadType;
		private final EncodeType encodeType;
		private final int width, height, interval;

		public Format(PayloadType payloadType, int width, int height, int interval) {
			this(payloadType, EncodeType.UNKNOWN, width, height, interval);
		}

		public Format(PayloadType payloadType, EncodeType encodeType, int width, int height, int interval) {
			this.payloadType = payloadType;
			this.encodeType = encodeType;
			this.width = width;
			this.height = height;
			this.interval = interval;
		}

		public PayloadType getPayloadType() {
			return payloadType;
		}

		public EncodeType getEncodeType() {
			return encodeType;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getInterval() {
			return interval;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Format))
				return false;
			final Format f = (Format) o;
			// All five fields must match.
			return f.payloadType == payloadType && f.encodeType == encodeType && f.width == width
					&& f.height == height && f.interval == interval;
		}

		@Override
		public int hashCode() {
			// encodeType is left out, so formats that differ only in it share a hash but are still
			// unequal.
			return ((width * 31 + height) * 31 + interval) * 31 + payloadType.ordinal();
		}
	}

	/**
	 * A frame: decoded RGB565 rows of the stream's stride when decoding, else the raw payload. The
	 * driver reuses the buffer after fifo-size frames.
	 */
	public static final class FrameBuffer {
		private final byte[] data;
		private final int length;

		FrameBuffer(byte[] data, int length) {
			this.data = data;
			this.length = length;
		}

		public byte[] getData() {
			return data;
		}

		public int getLength() {
			return length;
		}
	}

	public interface FrameListener {
		void onFrame(FrameBuffer buf) throws UsbException;
		void onError(Throwable t);
	}

	/** A control selector of a camera terminal or a processing unit. */
	public interface ControlId {
		int getCode();
	}

	/**
	 * Camera terminal control selectors (UVC 1.1). A PAN_TILT_ABSOLUTE value holds the pan in its low
	 * 32 bits and the tilt in its high 32 bits, in arc seconds, as the device sends them.
	 */
	public enum CameraControl implements ControlId {
		AE_MODE(2), EXPOSURE_TIME_ABSOLUTE(4), FOCUS_ABSOLUTE(6), FOCUS_AUTO(8), IRIS_ABSOLUTE(9),
		ZOOM_ABSOLUTE(11), PAN_TILT_ABSOLUTE(13), ROLL_ABSOLUTE(15);

		private final int code;

		CameraControl(int code) {
			this.code = code;
		}

		@Override
		public int getCode() {
			return code;
		}
	}

	/** Processing unit control selectors (UVC 1.1). */
	public enum ProcessingControl implements ControlId {
		BACKLIGHT_COMPENSATION(1), BRIGHTNESS(2), CONTRAST(3), GAIN(4), POWER_LINE_FREQUENCY(5), HUE(6),
		SATURATION(7), SHARPNESS(8), GAMMA(9), WHITE_BALANCE_TEMPERATURE(10),
		WHITE_BALANCE_TEMPERATURE_AUTO(11), HUE_AUTO(16);

		private final int code;

		ProcessingControl(int code) {
			this.code = code;
		}

		@Override
		public int getCode() {
			return code;
		}
	}

	/**
	 * Unit type codes; the same codes open each seven-long control row.
	 */
	static final int CAMERA_TERMINAL = 1, PROCESSING_UNIT = 2;

	/** A camera terminal or processing unit with its controls. */
	public final class Unit {
		private final int unitId;
		private final List<Control> controls = new ArrayList<Control>();

		private Unit(int unitId) {
			this.unitId = unitId;
		}

		/** The control, or null when the unit has none with that id. */
		public Control getControl(ControlId id) {
			// Compared by identity, which works for enum constants; each unit only holds ids from
			// its own enum.
			for (Control c : controls)
				if (c.id == id)
					return c;
			return null;
		}

		public String getDescription() {
			// For example, a processing unit with brightness 0..255 gives
			// "ProcessingUnit(BRIGHTNESS 0..255)".
			final StringBuilder sb = new StringBuilder(unitId == CAMERA_TERMINAL ? "CameraTerminal" : "ProcessingUnit");
			for (Control c : controls)
				sb.append('(').append(c.id).append(' ').append(c.min).append("..").append(c.max).append(')');
			return sb.toString();
		}
	}

	public final class Control {
		private final Unit unit;
		private final ControlId id;
		private final boolean supported, settable;
		private final long min, max, def;

		private Control(Unit unit, ControlId id, long[] row, int at) {
			this.unit = unit;
			this.id = id;
			// Bit 0 of the flags word marks support and bit 1 marks that it can be set: flags 3
			// give both, while flags 1 give supported but read-only.
			supported = (row[at + 2] & 1) != 0;
			settable = (row[at + 2] & 2) != 0;
			// The row from at holds unit, selector, flags, min, max and default; the seventh long
			// is not read here.
			min = row[at + 3];
			max = row[at + 4];
			def = row[at + 5];
		}

		public boolean isSupported() {
			return supported;
		}

		public boolean isSettable() {
			return settable;
		}

		public long getMin() {
			return min;
		}

		public long getMax() {
			return max;
		}

		public long getDefault() {
			return def;
		}

		/** The device's current value. */
		public long getCurrent() {
			// Reads from the device on every call; nothing is cached.
			return UsbJNI.uvcGetControl(getHandle(), unit.unitId, id.getCode());
		}

		/** The device refuses values out of range with INVALID_VALUE. */
		public void setValue(long value) throws UsbException {
			// Only settability is checked here; the range is left to the device.
			if (!settable)
				throw new UsbException(ErrorCode.UNSUPPORTED_OPERATION);
			UsbJNI.uvcSetControl(getHandle(), unit.unitId, id.getCode(), value);
		}
	}

	private static final int DEFAULT_FIFO_SIZE = 4;

	/**
	 * Empty until the function is opened, then replaced by an unmodifiable list.
	 */
	private List<Format> formats = Collections.emptyList();
	private Unit cameraTerminal, processingUnit;
	private Format format;
	private FrameListener listener, stillListener;
	private PayloadType stillPayload = PayloadType.MJPEG;
	/**
	 * The driver thread reads these in its callbacks while the caller's thread starts and stops
	 * the stream.
	 */
	private volatile boolean streaming;
	private volatile int frameCount;
	private int fifoSize = DEFAULT_FIFO_SIZE;
	/**
	 * Kept so that the shorter startStream reuses the last decode proc.
	 */
	private long decodeProc;
	private boolean flipLR, flipUD;

	UvcCallback(UsbDevice dev, int ifNum) {
		super(dev, ifNum);
	}

	@Override
	public MediaType getType() {
		return MediaType.VIDEO;
	}

	@Override
	void stopAll() {
		// The stream stops before the handle is released, and clearing stillListener makes onStill
		// ignore late stills.
		stopStream();
		stillListener = null;
		releaseHandle();
	}

	@Override
	protected void queryDevice(long[] longs, long h, int ifNum) throws UsbException {
		UsbJNI.uvcOpen(longs, h, ifNum);
	}

	@Override
	protected void releaseResource(long h) {
		UsbJNI.uvcClose(h);
	}

	/** Reads the formats (5 ints each) and the controls (7 longs each) from the driver. */
	@Override
	protected void parseDescriptors() throws UsbException {
		final int[] f = UsbJNI.uvcFormats(getHandle());
		final List<Format> list = new ArrayList<Format>(f.length / 5);
		// The condition drops a trailing partial group: 12 ints give formats at 0 and 5, and the
		// last two ints are ignored.
		for (int i = 0; i + 4 < f.length; i += 5)
			list.add(new Format(PayloadType.values()[f[i]], EncodeType.values()[f[i + 1]], f[i + 2], f[i + 3], f[i + 4]));
		formats = Collections.unmodifiableList(list);
		// Units are rebuilt on every open, so controls from an earlier open are dropped.
		cameraTerminal = new Unit(CAMERA_TERMINAL);
		processingUnit = new Unit(PROCESSING_UNIT);
		final long[] c = UsbJNI.uvcControls(getHandle());
		for (int i = 0; i + 6 < c.length; i += 7) {
			// Any unit code other than CAMERA_TERMINAL goes to the processing unit.
			final Unit unit = c[i] == CAMERA_TERMINAL ? cameraTerminal : processingUnit;
			final ControlId id = findControlId(unit, (int) c[i + 1]);
			// Selector codes with no enum constant are skipped.
			if (id != null)
				unit.controls.add(new Control(unit, id, c, i));
		}
	}

	private static ControlId findControlId(Unit unit, int code) {
		// Only the unit's own enum is searched, so code 2 resolves to AE_MODE in the camera
		// terminal and to BRIGHTNESS in the processing unit.
		final ControlId[] ids = unit.unitId == CAMERA_TERMINAL ? CameraControl.values() : ProcessingControl.values();
		for (ControlId id : ids)
			if (id.getCode() == code)
				return id;
		return null;
	}

	public boolean isOpened() {
		return getHandle() != 0;
	}

	public List<Format> getFormats() throws UsbException {
		if (!isOpened())
			throw new UsbException(ErrorCode.INVALID_CALLING_SEQUENCE);
		return formats;
	}

	public List<Unit> getUnits() {
		final List<Unit> units = new ArrayList<Unit>(2);
		// parseDescriptors makes both units together, so testing one covers both; before the first
		// open the list is empty.
		if (cameraTerminal != null) {
			units.add(cameraTerminal);
			units.add(processingUnit);
		}
		return units;
	}

	public Unit getCameraTerminal() {
		return cameraTerminal;
	}

	public Unit getProcessingUnit() {
		return processingUnit;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public void startStream(Format format, int width, int height, boolean decoding, FrameListener cb)
			throws UsbException {
		// Passes libPtr 0 and the decode proc last set through setDecodeProc or a previous start.
		startStream(format, width, height, decoding, cb, 0, decodeProc);
	}

	/**
	 * Starts the stream in the given format. When decoding, frames arrive as RGB565 rows of width
	 * pixels (height rows at most), flipped as set; else as the raw payload. libPtr and decodeProc
	 * are the user decoder of USER_UE payloads.
	 */
	public void startStream(Format format, int width, int height, boolean decoding, FrameListener cb,
			long libPtr, long decodeProc) throws UsbException {
		if (format == null || cb == null)
			throw new IllegalArgumentException();
		if (streaming)
			throw new UsbException(ErrorCode.STREAMING_STARTED);
		if (!isOpened())
			throw new UsbException(ErrorCode.INVALID_CALLING_SEQUENCE);
		// These fields are set before the driver call, but streaming becomes true only after it
		// returns, so onFrame drops frames that arrive during uvcStart.
		this.format = format;
		this.decodeProc = decodeProc;
		listener = cb;
		frameCount = 0;
		UsbJNI.uvcStart(getHandle(), this, format.getPayloadType().ordinal(), format.getEncodeType().ordinal(),
				format.getWidth(), format.getHeight(), format.getInterval(), width, height, decoding, fifoSize,
				libPtr, decodeProc);
		streaming = true;
	}

	public void stopStream() {
		if (streaming) {
			// Cleared before uvcStop, so frames delivered while the stream stops are ignored.
			streaming = false;
			UsbJNI.uvcStop(getHandle());
		}
	}

	/** Called by the driver thread with each frame. */
	void onFrame(byte[] data, int length) {
		// Read once into a local, so the null check and the call use the same listener.
		final FrameListener cb = listener;
		if (!streaming || cb == null)
			return;
		// Counted before the listener runs, so frames whose listener threw are included.
		frameCount++;
		try {
			cb.onFrame(new FrameBuffer(data, length));
		} catch (Throwable ex) {
			// A listener exception ends the stream through onError and is handed back to the same
			// listener.
			onError(ex);
		}
	}

	/** Called by the driver thread with a still image. */
	void onStill(byte[] data, int length) {
		final FrameListener cb = stillListener;
		if (cb == null)
			return;
		try {
			cb.onFrame(new FrameBuffer(data, length));
		} catch (Throwable ex) {
			// A failing still listener gets its own error, and the stream keeps running.
			cb.onError(ex);
		}
	}

	/** Called by the driver when the stream fails; the stream ends. */
	void onError(Throwable ex) {
		final FrameListener cb = listener;
		// The streaming check reports an error at most once per start; errors after a stop are
		// dropped.
		if (streaming && cb != null) {
			streaming = false;
			UsbJNI.uvcStop(getHandle());
			cb.onError(ex);
		}
	}

	public EncodeType getPixelFormat() {
		// UNKNOWN until the first startStream; after a stop, the last format's type remains.
		return format == null ? EncodeType.UNKNOWN : format.getEncodeType();
	}

	public int getFrameCount() {
		return frameCount;
	}

	/** Frames the driver skipped because the listener was still busy with an earlier one. */
	public int getDroppedCount() {
		return UsbJNI.uvcDroppedCount(getHandle());
	}

	/** The number of frame buffers the driver rotates; takes effect at the next start. */
	public void setFifoSize(int size) {
		if (size < 1)
			throw new IllegalArgumentException();
		fifoSize = size;
	}

	/** The size user-decoded frames are rendered at, and their row stride in pixels. */
	public void setResolution(int width, int height, int stride) {
		UsbJNI.uvcSetResolution(getHandle(), width, height, stride);
	}

	public void setDecodeProc(long proc) {
		decodeProc = proc;
		UsbJNI.uvcSetDecodeProc(getHandle(), proc);
	}

	public void setFlipLR(boolean flip) {
		flipLR = flip;
		// Both flags go to the driver on every change, so setting one keeps the other.
		UsbJNI.uvcSetFlip(getHandle(), flipLR, flipUD);
	}

	public void setFlipUD(boolean flip) {
		flipUD = flip;
		UsbJNI.uvcSetFlip(getHandle(), flipLR, flipUD);
	}

	/**
	 * The still payload; a dedicated still pipe (UVC still methods 2 and 3) is not offered, so
	 * stills are taken from the stream (method 1).
	 */
	public void setStillFormat(PayloadType payload, boolean stillPipe) throws UsbException {
		if (stillPipe)
			throw new UsbException(ErrorCode.STILL_IMAGE_CAPTURE_NOT_SUPPORTED);
		// Reaches the driver at the next startStill, which sends it as an ordinal.
		stillPayload = payload;
	}

	/** Prepares stills of width x height, decoded into RGB565 rows of bufWidth pixels if asked. */
	public void startStill(int width, int height, int bufWidth, int bufHeight, boolean decoding, FrameListener cb)
			throws UsbException {
		if (cb == null)
			throw new IllegalArgumentException();
		UsbJNI.uvcStillStart(getHandle(), stillPayload.ordinal(), width, height, bufWidth, bufHeight, decoding);
		// The listener is stored only after the driver call returns.
		stillListener = cb;
	}

	/** The next frame of the stream is also delivered as a still. */
	public void requestStill() throws UsbException {
		// The listener check comes first, so without startStill a running stream still gets
		// INVALID_CALLING_SEQUENCE.
		if (stillListener == null)
			throw new UsbException(ErrorCode.INVALID_CALLING_SEQUENCE);
		if (!streaming)
			throw new UsbException(ErrorCode.STREAMING_NOT_STARTED);
		UsbJNI.uvcStillRequest(getHandle());
	}

	public void setBandwidthLevel(int level) {
		UsbJNI.uvcSetBandwidth(getHandle(), level);
	}

	void setDivider(int div) {
		UsbJNI.uvcSetDivider(getHandle(), div);
	}

	void setQueueSize(int size) {
		UsbJNI.uvcSetQueueSize(getHandle(), size);
	}

	/** readErr[0] gets the number of corrupt JPEG frames the driver has dropped. */
	void readJpegErrors(int[] readErr) {
		readErr[0] = UsbJNI.uvcJpegErrors(getHandle());
	}

	/** One-push auto focus over a scan range (0 none, 1 infinity, 2 entire, 3 macro). */
	boolean setScanArea(int scanRange, int adjacentScan) {
		final Control auto = cameraTerminal == null ? null : cameraTerminal.getControl(CameraControl.FOCUS_AUTO);
		// Without a settable auto focus control this returns false and makes no driver call.
		if (auto == null || !auto.isSettable())
			return false;
		return UsbJNI.uvcOnePushFocus(getHandle(), scanRange, adjacentScan);
	}

	/** Auto exposure on or off. */
	boolean setAutoExposure(boolean auto) {
		// Writes 8 or 1 to the AE mode control; the result is false when the control is missing,
		// read-only or refused.
		return setAuto(cameraTerminal, CameraControl.AE_MODE, auto ? 8 : 1);
	}

	/** Auto white balance on or off. */
	boolean setAutoWhiteBalance(boolean auto) {
		// Writes 1 to turn it on and 0 to turn it off, through the same checks as setAutoExposure.
		return setAuto(processingUnit, ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO, auto ? 1 : 0);
	}

	private boolean setAuto(Unit unit, ControlId id, long value) {
		final Control c = unit == null ? null : unit.getControl(id);
		try {
			if (c != null && c.isSettable()) {
				c.setValue(value);
				return true;
			}
		} catch (UsbException ex) {
			// Refused.
		}
		return false;
	}
}
