/*
 * Drives a USB audio interface through a native handle held by the UsbInterface base. It parses
 * unit descriptors into feature-unit volume controls, reads the supported formats per direction on
 * first request, and runs input capture and output writes. For input, fifoSize buffers circulate
 * between two bounded queues: a capture thread takes free buffers, fills them from native code and
 * queues them as full, and a dispatch thread hands each full buffer to the StreamListener and
 * returns it to the free queue. Output bytes go straight to native code through writeData. The
 * rates stored by startInput and startOutput select the format that findConfig returns, and the
 * filter threshold depends on that format.
 */
package telvezo.usb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class UsbAudioInterface extends UsbInterface implements StreamInfo {

	private interface ControlKind {
		String toString();
	}

	private enum UnitType {
		/**
		 * Each code is compared with a descriptor's unit type byte; fromCode returns null for any
		 * other code.
		 */
		InputTerminal(2), FeatureUnit(6);

		private int code;

		public static UnitType fromName(String name) {
			return Enum.valueOf(UnitType.class, name);
		}

		public static UnitType[] getAll() {
			return values().clone();
		}

		UnitType(int code) {
			this.code = code;
		}

		static UnitType fromCode(int code) {
			for (UnitType item : getAll())
				if (item.code == code)
					return item;
			return null;
		}
	}

	private enum ControlType implements ControlKind {
		/**
		 * Codes are compared with a control record's type byte; other codes resolve to null.
		 */
		MUTE(1), VOLUME(2);

		private int code;

		public static ControlType fromName(String name) {
			return Enum.valueOf(ControlType.class, name);
		}

		public static ControlType[] getAll() {
			return values().clone();
		}

		ControlType(int code) {
			this.code = code;
		}

		static ControlType fromCode(int code) {
			for (ControlType item : getAll())
				if (item.code == code)
					return item;
			return null;
		}
	}

	private final class UnitDescriptor {

		private UnitType unitType;
		private long unitId;
		private List<VolumeControl> controls;

		/**
		 * Reads one little-endian unit record: an 8-byte id, a type byte, 16 skipped bytes, a
		 * 2-byte control count, then that many control records. unitType is set before the
		 * controls are read because resolveControl switches on it.
		 */
		private UnitDescriptor(ByteReader io) {
			unitId = io.readNextLong();
			unitType = UnitType.fromCode(io.readByte());
			io.readBytes(new byte[16]);
			final int numCtrls = io.readShort();
			controls = new ArrayList<VolumeControl>(numCtrls);
			for (int i = 0; i < numCtrls; ++i)
				controls.add(new VolumeControl(this, io));
		}

		UnitType getUnitType() {
			return unitType;
		}

		/**
		 * Matches by reference. Controls of an input terminal have a null type and never match a
		 * non-null argument.
		 */
		VolumeControl findControl(ControlKind ctrlId) {
			for (VolumeControl ctrl : controls)
				if (ctrl.type == ctrlId)
					return ctrl;
			return null;
		}

		List<VolumeControl> getControls() {
			return controls;
		}

		/**
		 * Example: a feature unit with one volume control whose attributes are 3 gives
		 * FeatureUnit(VOLUME 3H).
		 */
		String describe() {
			final StringBuilder sb = new StringBuilder(1024);
			sb.append(unitType.toString());
			for (VolumeControl ctrl : controls) {
				sb.append("(");
				sb.append(ctrl.describe());
				sb.append(")");
			}
			return sb.toString();
		}

	}

	private final class VolumeControl {

		private long selector;
		private ControlKind type;
		private UnitDescriptor unit;
		private int attributes;
		private long minValue, maxValue, resolution, currentValue;
		private int channel;

		/**
		 * Reads one 46-byte control record: an 8-byte selector, a type byte, an attributes byte, a
		 * skipped byte, minimum, maximum and resolution as 8-byte values, a skipped 8-byte value,
		 * a channel byte and two skipped bytes.
		 */
		private VolumeControl(UnitDescriptor unit, ByteReader io) {
			this.unit = unit;
			selector = io.readNextLong();
			type = resolveControl(unit, io.readByte());
			attributes = io.readByte();
			io.readByte();
			minValue = io.readLong();
			maxValue = io.readLong();
			resolution = io.readLong();
			io.readLong();
			channel = io.readByte();
			io.readByte();
			io.readByte();
		}

		ControlKind getType() {
			return type;
		}

		/**
		 * The cached value changes only after the native call returns without throwing.
		 */
		void setCurrentValue(long cur) throws UsbException {
			UsbJNI.b(getHandle(), unit.unitId, selector, cur);
			currentValue = cur;
		}

		long fetchCurrentValue() throws UsbException {
			final long[] val = new long[1];
			// The one-element array receives the value from native code; the long[] argument
			// selects this UsbJNI.b overload rather than the setter's.
			UsbJNI.b(getHandle(), unit.unitId, selector, val);
			currentValue = val[0];
			return currentValue;
		}

		long getCurrentValue() {
			return currentValue;
		}

		long getMinValue() {
			return minValue;
		}

		long getMaxValue() {
			return maxValue;
		}

		long getResolution() {
			return resolution;
		}

		int getAttributes() {
			return attributes;
		}

		int getChannel() {
			return channel;
		}

		String describe() {
			return String.format("%s %XH", type.toString(), attributes);
		}

		/**
		 * Works from the cached value, not a fresh read, and truncates: minimum 0, maximum 200 and
		 * current 50 give 25. The equality checks return before the division, so an equal minimum
		 * and maximum give 0.
		 */
		int getPercent() {
			if (currentValue == minValue)
				return 0;
			if (currentValue == maxValue)
				return 100;
			return (int) (((double) (currentValue - minValue) / (maxValue - minValue)) * 100.0);
		}

		/**
		 * Scales linearly, then truncates toward zero to a multiple of the resolution: minimum 0,
		 * maximum 256, resolution 16 and 30 percent give 76.8, then 76, then 64. Percentages
		 * outside 0 to 100 are not clamped, and a resolution of 0 makes the long division throw
		 * ArithmeticException.
		 */
		long valueFromPercent(int v) {
			long n;
			if (v == 0)
				n = minValue;
			else if (v == 100)
				n = maxValue;
			else {
				n = (long) (minValue + ((double) v / 100.0 * (maxValue - minValue)));
				n = (n / resolution) * resolution;
			}
			return n;
		}

	}

	/**
	 * One 16384-byte array reused across reads; the capture thread sets length to the count
	 * returned by native code.
	 */
	public static final class UsbBuffer {
		private byte[] data;
		private int length;

		private UsbBuffer(int bufSize) {
			data = new byte[bufSize];
			length = bufSize;
		}

		public int getLength() {
			return length;
		}

		public byte[] getData() {
			return data;
		}
	}

	/**
	 * onBuffer runs on the dispatch thread, and onError runs on whichever thread failed.
	 */
	public interface StreamListener {
		void onBuffer(UsbBuffer buf) throws UsbException;
		void onError(Throwable ex);
	}

	public static final class AltSettingFormat implements FormatInfo {

		private int sampleRate, channelCount, pcmEncoding, bytesPerSample;

		AltSettingFormat(ByteReader io) {
			sampleRate = io.readInt();
			channelCount = io.readByte();
			final int subSmp = io.readByte();
			// A zero rate leaves pcmEncoding and bytesPerSample at 0.
			if (sampleRate != 0) {
				pcmEncoding = UsbUtil.toPcmEncoding(subSmp);
				bytesPerSample = subSmp;
			}
		}

		@Override
		public int getSampleRate() {
			return sampleRate;
		}

		@Override
		public int getChannelCount() {
			return channelCount;
		}

		@Override
		public int getPcmEncoding() {
			return pcmEncoding;
		}

		@Override
		public int getBytesPerSample() {
			return bytesPerSample;
		}

		public int getPacketSize() {
			// The multiplications happen in int before the division. Example: 48000 Hz, 2
			// channels, 2 bytes per sample gives 122880.
			return sampleRate * channelCount * bytesPerSample * 5 * 128 / 1000;
		}

	}

	private static final int DIR_IN = 0, DIR_OUT = 1;

	/**
	 * Also the smallest size setFifoSize accepts.
	 */
	private static final int DEFAULT_FIFO_SIZE = 10;

	private int numUnits, inputRate, outputRate;
	/**
	 * -1 means no amount has been set, which makes computeThreshold use the default for the output
	 * format.
	 */
	private int filterAmount = -1;
	private boolean inputActive, outputActive, filterEnabled, monitoring;
	/**
	 * fifoSize buffers circulate between these queues, and each queue also has capacity fifoSize,
	 * so a put on either never waits for space.
	 */
	private ArrayBlockingQueue<UsbBuffer> freeBuffers, fullBuffers;
	private Thread inputThread, dispatchThread;
	private List<UnitDescriptor> inputUnits, outputUnits;

	private int fifoSize = DEFAULT_FIFO_SIZE;

	/**
	 * Null until readConfigs runs; both lists are filled together, so either getter fills both.
	 */
	ArrayList<AltSettingFormat> inConfigs, outConfigs;

	private StreamListener listener;

	/**
	 * Filled by parseDescriptors with the VOLUME controls of feature units, in descriptor order.
	 */
	private List<VolumeControl> inVolumeControls = new ArrayList<VolumeControl>(3), outVolumeControls = new ArrayList<VolumeControl>(
			3);

	UsbAudioInterface(UsbDevice dev, int acIfNum) {
		super(dev, acIfNum);
	}

	@Override
	public MediaType getType() {
		return MediaType.AUDIO;
	}

	/**
	 * Both directions are stopped before the handle is released, so the threads have been joined
	 * and make no further native calls with it.
	 */
	@Override
	void stopAll() {
		stopInput();
		stopOutput();
		releaseHandle();
	}

	@Override
	protected void queryDevice(long[] longs, long h, int acIfNum) throws UsbException {
		UsbJNI.b(longs, h, acIfNum);
	}

	@Override
	protected void releaseResource(long h) {
		UsbJNI.j(h);
	}

	@Override
	protected void parseDescriptors() throws UsbException {
		// Native code fills the reader's backing array in place. The fields are then read from
		// position 0 in this order: input unit count, output unit count, input unit records,
		// output unit records.
		final ByteReader io = new ByteReader(10000);
		io.resetToMark();
		UsbJNI.j(getHandle(), io.toArray());
		final int numInUnits = io.readByte();
		final int numOutUnits = io.readByte();

		inputUnits = new ArrayList<UnitDescriptor>(numInUnits);
		outputUnits = new ArrayList<UnitDescriptor>(numOutUnits);

		for (int i = 0; i < numInUnits; ++i)
			inputUnits.add(new UnitDescriptor(io));
		for (int i = 0; i < numOutUnits; ++i)
			outputUnits.add(new UnitDescriptor(io));

		// Only feature units contribute, and only their VOLUME controls; MUTE controls and input
		// terminals stay out of the volume lists.
		for (UnitDescriptor unit : inputUnits) {
			switch (unit.getUnitType()) {
			case FeatureUnit:
				for (VolumeControl ctrl : unit.getControls())
					if (ctrl.getType() == ControlType.VOLUME)
						inVolumeControls.add(ctrl);
				break;
			}
		}

		for (UnitDescriptor unit : outputUnits) {
			switch (unit.getUnitType()) {
			case FeatureUnit:
				for (VolumeControl ctrl : unit.getControls())
					if (ctrl.getType() == ControlType.VOLUME)
						outVolumeControls.add(ctrl);
				break;
			}
		}

		// Reads each control's present value so the volume getters report something before any set
		// call.
		for (VolumeControl ctrl : inVolumeControls)
			ctrl.fetchCurrentValue();
		for (VolumeControl ctrl : outVolumeControls)
			ctrl.fetchCurrentValue();
	}

	public boolean isInputActive() {
		return inputActive;
	}

	public boolean isOutputActive() {
		return outputActive;
	}

	/**
	 * Cached after the first nonzero result; a result of 0 is requested again on the next call.
	 */
	public int getNumUnits() {
		if (numUnits == 0)
			numUnits = UsbJNI.k(getHandle());
		return numUnits;
	}

	/**
	 * After the two count bytes comes one 6-byte record per format, input records first: a 4-byte
	 * rate, a channel byte and a bytes-per-sample byte.
	 */
	private void readConfigs() throws UsbException {
		final ByteReader io = new ByteReader(10000);
		UsbJNI.i(getHandle(), io.toArray());
		final int numInConfigs = io.readByte();
		final int numOutConfigs = io.readByte();
		inConfigs = new ArrayList<AltSettingFormat>(numInConfigs);
		outConfigs = new ArrayList<AltSettingFormat>(numOutConfigs);
		for (int i = 0; i < numInConfigs; ++i)
			inConfigs.add(new AltSettingFormat(io));
		for (int i = 0; i < numOutConfigs; ++i)
			outConfigs.add(new AltSettingFormat(io));
	}

	public List<AltSettingFormat> getInConfigs() throws UsbException {
		if (inConfigs == null)
			readConfigs();
		return inConfigs;
	}

	public List<AltSettingFormat> getOutConfigs() throws UsbException {
		if (outConfigs == null)
			readConfigs();
		return outConfigs;
	}

	/**
	 * Queues and buffers are rebuilt on each call, so a new fifoSize applies from the next start.
	 * inputActive is set before the threads start because both loops exit once they see it false.
	 * inputRate is stored after that, and findConfig reads it for DIR_IN. If the native start
	 * throws, no thread is created and no flag changes.
	 */
	public void startInput(int freq, StreamListener cb) throws UsbException {
		if (cb == null)
			throw new IllegalArgumentException();
		freeBuffers = new ArrayBlockingQueue<UsbBuffer>(fifoSize);
		fullBuffers = new ArrayBlockingQueue<UsbBuffer>(fifoSize);
		for (int i = 0; i < fifoSize; ++i)
			try {
				freeBuffers.put(new UsbBuffer(16384));
			} catch (InterruptedException ex) {
				throw new UsbException(ErrorCode.INTERRUPTED);
			}
		UsbJNI.b(getHandle(), DIR_IN, freq);
		listener = cb;
		inputActive = true;
		inputThread = new CaptureThread();
		inputThread.start();
		dispatchThread = new DispatchThread();
		dispatchThread.start();
		inputRate = freq;
	}

	/**
	 * Does nothing while either direction is still active, so stopping output leaves running input
	 * threads alone. The interrupt wakes a thread waiting in poll or put.
	 */
	private void stopInputThread() {
		if (inputThread != null && (!inputActive && !outputActive)) {
			inputThread.interrupt();
			try {
				inputThread.join();
			} catch (InterruptedException ex) {
				// Ignore.
			}
			inputThread = null;
		}
	}

	private void stopDispatchThread() {
		if (dispatchThread != null && (!inputActive && !outputActive)) {
			dispatchThread.interrupt();
			try {
				dispatchThread.join();
			} catch (InterruptedException ex) {
				// Ignore.
			}
			dispatchThread = null;
		}
	}

	public void setMonitoring(boolean monitoring) {
		UsbJNI.g(getHandle(), monitoring);
		this.monitoring = monitoring;
	}

	public boolean isMonitoring() {
		return monitoring;
	}

	/**
	 * inputActive is cleared first so both loops end and their errors stop being reported. Each
	 * native call is made only while the handle is nonzero, one before the capture thread is
	 * joined and one after.
	 */
	private void stopInput() {
		inputActive = false;
		if(getHandle() != 0)
			UsbJNI.j(getHandle(), DIR_IN);
		stopInputThread();
		if(getHandle() != 0)
			UsbJNI.i(getHandle(), DIR_IN);
		stopDispatchThread();
	}

	/**
	 * outputRate decides which output format findConfig picks, and through it the filter
	 * threshold.
	 */
	public void startOutput(int freq) throws UsbException {
		UsbJNI.b(getHandle(), DIR_OUT, freq);
		outputActive = true;
		outputRate = freq;
	}

	private void stopOutput() {
		outputActive = false;
		if(getHandle() != 0)
			UsbJNI.j(getHandle(), DIR_OUT);
		stopInputThread();
		if(getHandle() != 0)
			UsbJNI.i(getHandle(), DIR_OUT);
		stopDispatchThread();
	}

	/**
	 * Passed straight to native code; outputActive is not checked here.
	 */
	public void writeData(byte[] data, int sz) throws UsbException {
		UsbJNI.a(getHandle(), data, sz);
	}

	/**
	 * Feature-unit codes map to MUTE, VOLUME or null, and controls of an input terminal always get
	 * null.
	 */
	private ControlKind resolveControl(UnitDescriptor unit, int n) {
		final ControlKind control;
		switch (unit.unitType) {
		case FeatureUnit:
			control = ControlType.fromCode(n);
			break;
		case InputTerminal:
			control = null;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return control;
	}

	/**
	 * Reports only the first control's cached percentage, or 0 when there are no controls.
	 */
	public int getInputVolume() throws UsbException {
		return inVolumeControls.isEmpty() ? 0 : inVolumeControls.get(0).getPercent();
	}

	/**
	 * Applies the same percentage to every control, each converted with its own range; if one call
	 * throws, the later controls keep their old values.
	 */
	public void setInputVolume(int percent) throws UsbException {
		if (!inVolumeControls.isEmpty())
			for (VolumeControl ctrl : inVolumeControls)
				ctrl.setCurrentValue(ctrl.valueFromPercent(percent));
	}

	public int getOutputVolume() throws UsbException {
		return outVolumeControls.isEmpty() ? 0 : outVolumeControls.get(0).getPercent();
	}

	public void setOutputVolume(int percent) throws UsbException {
		if (!outVolumeControls.isEmpty())
			for (VolumeControl ctrl : outVolumeControls)
				ctrl.setCurrentValue(ctrl.valueFromPercent(percent));
	}

	public int getFifoSize() {
		return fifoSize;
	}

	/**
	 * Values below 10 throw IllegalArgumentException; the new size takes effect at the next
	 * startInput.
	 */
	public void setFifoSize(int fifoSz) {
		if (fifoSz < DEFAULT_FIFO_SIZE)
			throw new IllegalArgumentException();
		fifoSize = fifoSz;
	}

	public void setFilterEnabled(boolean enabled) throws UsbException {
		UsbJNI.h(getHandle(), enabled);
		filterEnabled = enabled;
		// The stored amount is re-applied after the toggle, and a failure to apply it is thrown. It
		// stays -1 until setFilterAmount has been called.
		if (filterAmount >= 0)
			setFilterAmount(filterAmount);
	}

	public boolean isFilterEnabled() {
		return filterEnabled;
	}

	/**
	 * Clamps values above 100 to 100 and values below -1 to 0, while -1 itself passes and selects
	 * the default threshold; for example, 150 is stored as 100. A threshold of 0, as from 0
	 * percent or with no matching output format, skips the native call.
	 */
	public void setFilterAmount(int pcnt) throws UsbException {
		int val = pcnt;
		if (pcnt > 100)
			val = 100;
		else if (pcnt < -1)
			val = 0;
		filterAmount = val;
		final int threshold = computeThreshold(filterAmount);
		if (threshold > 0)
			UsbJNI.k(getHandle(), threshold);
	}

	/**
	 * Example at 100 percent: 128 with 1-byte samples, otherwise 32767.
	 */
	private int computeThreshold(int filAmpPcnt) throws UsbException {
		final AltSettingFormat outConfig = findConfig(DIR_OUT);
		if (outConfig == null)
			return 0;
		else if (filAmpPcnt == -1)
			/* Default depends on format resolution. */
			return defaultThreshold(outConfig);
		// Example at 50 percent: 64 when a sample is 1 byte, otherwise 16383.
		return outConfig.getBytesPerSample() == 1 ? filAmpPcnt * 12800 / 10000
				: 3276700 * filAmpPcnt / 10000;
	}

	private int defaultThreshold(AltSettingFormat outConfig) throws UsbException {
		return outConfig.getBytesPerSample() == 1 ? 0x33 : 13106;
	}

	/**
	 * Returns the first format whose rate equals the rate passed to startInput or startOutput for
	 * that direction. It returns null when the list is empty or nothing matches, and the first
	 * call may trigger readConfigs.
	 */
	private AltSettingFormat findConfig(int dir) throws UsbException {
		final List<AltSettingFormat> configs;
		if (dir == DIR_IN)
			configs = getInConfigs();
		else
			configs = getOutConfigs();

		if (configs.isEmpty())
			return null;

		for (int i = 0; i < configs.size(); ++i) {
			final AltSettingFormat config = configs.get(i);
			final int freq = config.getSampleRate();
			if (dir == DIR_IN ? freq == inputRate : freq == outputRate)
				return config;
		}
		return null;
	}

	/**
	 * The 100 ms poll timeout makes the loop recheck inputActive even when no free buffer arrives.
	 */
	private class CaptureThread extends Thread {
		@Override
		public void run() {
			try {
				for (;;) {
					if (!inputActive)
						break;
					final UsbBuffer buf = freeBuffers.poll(100, TimeUnit.MILLISECONDS);
					if (buf != null) {
						buf.length = UsbJNI.h(getHandle(), buf.data);
						fullBuffers.put(buf);
					}
				}
			} catch (Throwable ex) {
				// Errors are reported only while input is active, and interrupts never are.
				if (inputActive && !(ex instanceof InterruptedException))
					listener.onError(ex);
			}
		}
	}

	/**
	 * A buffer goes back to the free queue only after onBuffer returns. If onBuffer throws while
	 * input is active, onError is called and this thread ends, while the capture thread keeps
	 * running until input stops.
	 */
	private class DispatchThread extends Thread {
		@Override
		public void run() {
			try {
				for (;;) {
					if (!inputActive)
						break;
					final UsbBuffer f = fullBuffers.poll(100, TimeUnit.MILLISECONDS);
					if (f != null) {
						listener.onBuffer(f);
						freeBuffers.put(f);
					}
				}
			} catch (Throwable ex) {
				if (inputActive && !(ex instanceof InterruptedException))
					listener.onError(ex);
			}
		}
	}

}
