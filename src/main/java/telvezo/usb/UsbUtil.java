/*
 * Static utilities for a USB library. Logging and hex-dump helpers under the tag "UsbLib" always
 * return true, so they can sit inside assert statements. Fixed-width hex formatters feed
 * "name=0x.." appenders. A GUID formatter reverses the byte order of the first three groups, and a
 * support flag from UsbJNI is cached. Two enums map color spaces and conversions to the integer
 * codes handed to UsbJNI. Audio helpers translate channel counts and sample sizes to and from
 * AudioFormat constants, throwing IllegalArgumentException for anything else.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.util.Log;

@SuppressLint ("DefaultLocale")
public final class UsbUtil {

	// Every Log call in this class uses this tag.
	private static final String TAG = "UsbLib";

	static boolean logDebug(Toggle toggle, String message)
	{
		// Logs when toggle is null or enabled. It returns true either way, so an assert wrapping
		// it never fails.
		if (toggle == null || toggle.isEnabled ()) {
			Log.d (TAG, message);
		}
		return true;
	}

	static boolean logError(String message)
	{
		Log.e (TAG, message);
		return true;
	}

	static boolean logErrorWithCause(String message, Throwable cause)
	{
		Log.e (TAG, message, cause);
		return true;
	}

	// Logs size ints starting at buffer[offset], four per line. Each line is prefixed with the
	// element index of its first value, not a byte offset. For example, offset 0 and size 6 gives
	// "0000: a b c d" then "0004: e f". Requires offset + size <= buffer.length.
	static boolean dumpInts(int[] buffer, int offset, int size)
	{
		StringBuilder builder = new StringBuilder (8192);
		builder.append (String.format ("%04X: ", offset));
		int d = 0;
		for (; d < size; d++) {
			// A negative int still prints as eight digits: -1 becomes FFFFFFFF.
			builder.append (String.format ("%08X ", buffer[d + offset]));
			// Here d % 4 == 3 completes a row. The builder is reset and primed with the index d +
			// offset + 1 of the next row.
			if (d % 4 == 4 - 1) {
				Log.d (TAG, builder.toString ());
				builder.delete (0, builder.length ());
				builder.append (String.format ("%04X: ", d + offset + 1));
			}
		}
		// This flushes a trailing partial row. When size is a multiple of 4, including 0, every
		// row has already been logged.
		if (d % 4 != 0) {
			Log.d (TAG, builder.toString ());
		}
		return true;
	}

	@SuppressLint ("Assert")
	static boolean assertDumpInts(int[] buffer, int size)
	{
		// Below 64 elements the whole buffer is dumped. Otherwise only the first 32 and last 32
		// are dumped, split by "...". For example, size 100 dumps elements 0-31 and 68-99. The
		// dumps sit inside assert, so with assertions disabled only "..." is logged.
		if (size < 16 * 4) {
			assert dumpInts (buffer, 0, size);
		} else {
			assert dumpInts (buffer, 0, 8 * 4);
			Log.d (TAG, "...");
			assert dumpInts (buffer, size - 8 * 4, 8 * 4);
		}
		return true;
	}

	// Same layout as dumpInts but 16 bytes per row. A negative byte prints as two digits: -1
	// becomes FF.
	static boolean dumpBytes(byte[] buffer, int offset, int size)
	{
		StringBuilder builder = new StringBuilder (8192);
		builder.append (String.format ("%04X: ", offset));
		int d = 0;
		for (; d < size; d++) {
			builder.append (String.format ("%02X ", buffer[d + offset]));
			if (d % 16 == 16 - 1) {
				Log.d (TAG, builder.toString ());
				builder.delete (0, builder.length ());
				builder.append (String.format ("%04X: ", d + offset + 1));
			}
		}
		if (d % 16 != 0) {
			Log.d (TAG, builder.toString ());
		}
		return true;
	}

	@SuppressLint ("Assert")
	static boolean assertDumpBytes(byte[] buffer, int size)
	{
		// Uses the same thresholds as assertDumpInts, counted in bytes.
		if (size < 16 * 4) {
			assert dumpBytes (buffer, 0, size);
		} else {
			assert dumpBytes (buffer, 0, 8 * 4);
			Log.d (TAG, "...");
			assert dumpBytes (buffer, size - 8 * 4, 8 * 4);
		}
		return true;
	}

	@SuppressLint ("DefaultLocale")
	static String toHex8(long value)
	{
		// Keeps the low 32 bits, pads with seven zeros and takes the last 8 chars in upper case.
		// For example, 0x1a gives "00000001a", which becomes "0000001A". -1L gives "FFFFFFFF".
		String base = "0000000" + Long.toHexString (0xFFFFFFFFL & value);
		return base.substring (base.length () - 8,
				base.length ()).toUpperCase ();
	}

	@SuppressLint ("DefaultLocale")
	static String toHex4(int value)
	{
		// Works in 16 bits. For example, 0x12345 is masked to 0x2345, giving "0002345", which
		// becomes "2345".
		String base = "000" + Integer.toHexString (0xFFFF & value);
		return base.substring (base.length () - 4,
				base.length ()).toUpperCase ();
	}

	@SuppressLint ("DefaultLocale")
	static String toHex2(int value)
	{
		// Works in 8 bits. For example, 5 gives "05", and -1 is masked to 0xff, giving "FF".
		String base = "0" + Integer.toHexString (0xFF & value);
		return base.substring (base.length () - 2,
				base.length ()).toUpperCase ();
	}

	static boolean appendByte(StringBuilder builder,
			String name, int value)
	{
		// Appends one line such as "name=0x0A".
		builder.append (name).append ("=0x").append (toHex2 (value))
				.append ("\n");
		return true;
	}

	static boolean appendIndexedByte(StringBuilder builder,
			String name, int index, int value)
	{
		// Appends one line such as "name[3]=0x0A".
		builder.append (name).append ("[").append (index).append ("]=0x")
				.append (toHex2 (value)).append ("\n");
		return true;
	}

	static boolean appendByteArray(StringBuilder builder,
			String name, byte[] value)
	{
		// Emits one indexed line per element, starting at index 0. An empty array appends nothing.
		for (int i = 0; i < value.length; i++) {
			appendIndexedByte (builder, name, i, value[i]);
		}
		return true;
	}

	static boolean appendGuid(StringBuilder builder,
			String name, byte[] value)
	{
		// Reads 16 bytes of value. It writes bytes 3..0, then 5,4, then 7,6, then 8-9 and 10-15 in
		// order, inside braces and followed by a newline. For example, bytes 00..0F give
		// {03020100-0504-0706-0809-0A0B0C0D0E0F}.
		builder.append (name).append ("={");
		for (int i = 0; i < 4; i++) {
			builder.append (toHex2 (value[4 - 1 - i]));
		}
		builder.append ("-");
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				builder.append (toHex2 (value[4 + i * 2 + 1 - j]));
			}
			builder.append ("-");
		}
		for (int i = 0; i < 2; i++) {
			builder.append (toHex2 (value[8 + i]));
		}
		builder.append ("-");
		for (int i = 0; i < 6; i++) {
			builder.append (toHex2 (value[10 + i]));
		}
		builder.append ("}\n");
		return true;
	}

	static boolean appendShort(StringBuilder builder,
			String name, int value)
	{
		builder.append (name).append ("=0x").append (toHex4 (value))
				.append ("\n");
		return true;
	}

	static boolean appendIndexedShort(StringBuilder builder,
			String name, int index, int value)
	{
		builder.append (name).append ("[").append (index).append ("]=0x")
				.append (toHex4 (value)).append ("\n");
		return true;
	}

	static boolean appendLong(StringBuilder builder,
			String name, long value)
	{
		builder.append (name).append ("=0x").append (toHex8 (value))
				.append ("\n");
		return true;
	}

	static boolean appendIndexedLong(StringBuilder builder,
			String name, int index, long value)
	{
		builder.append (name).append ("[").append (index).append ("]=0x")
				.append (toHex8 (value)).append ("\n");
		return true;
	}

	static boolean appendLongArray(StringBuilder builder,
			String name, long[] value)
	{
		for (int i = 0; i < value.length; i++) {
			appendIndexedLong (builder, name, i, value[i]);
		}
		return true;
	}

	static String formatGuid(byte[] guid)
	{
		// Uses the same byte order as appendGuid but adds no braces or newline. Negative bytes
		// still format as two hex digits.
		return String.format (
				"%02X%02X%02X%02X-%02X%02X-%02X%02X-"
				+ "%02X%02X-%02X%02X%02X%02X%02X%02X",
				guid[3], guid[2], guid[1], guid[0], guid[5], guid[4],
				guid[7], guid[6], guid[8], guid[9], guid[10], guid[11],
				guid[12], guid[13], guid[14], guid[15]);
	}

	// A null value means UsbJNI has not been asked yet.
	private static Boolean supported;

	public static boolean isSupported()
	{
		if (supported == null) {
			// UsbJNI is queried on the first call only. Every later call returns the cached
			// answer.
			supported = UsbJNI.isSupported ();
		}
		return supported.booleanValue ();
	}

	public enum ColorConversion
	{
		/**
		 * Each constant pairs a source and a destination ColorSpace. The two spaces are the only
		 * state of a constant.
		 */
		RGB565_TO_RGB565 (ColorSpace.RGB565, ColorSpace.RGB565), RGB565_TO_GRAY8 (
				ColorSpace.RGB565, ColorSpace.GRAY8), RGB565_TO_GRAY8_RED (
						ColorSpace.RGB565, ColorSpace.GRAY8_RED), RGB565_TO_GRAY8_GREEN (
				ColorSpace.RGB565, ColorSpace.GRAY8_GREEN), RGB565_TO_GRAY8_BLUE (
						ColorSpace.RGB565, ColorSpace.GRAY8_BLUE), RGB565_TO_YUV420P (
				ColorSpace.RGB565, ColorSpace.YUV420P), RGB565_TO_YUV420SP (
						ColorSpace.RGB565, ColorSpace.YUV420SP), GRAY8_TO_RGB565 (
				ColorSpace.GRAY8, ColorSpace.RGB565);

		public static ColorConversion fromName(String name)
		{
			// Enum.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException for null.
			return Enum.valueOf (ColorConversion.class, name);
		}

		public static ColorConversion[] allValues()
		{
			// Each caller receives its own array.
			return values ().clone ();
		}

		ColorConversion(ColorSpace scs, ColorSpace dcs)
		{
			sourceSpace = scs;
			destSpace = dcs;
		}

		ColorSpace getSourceSpace()
		{
			return sourceSpace;
		}

		ColorSpace getDestSpace()
		{
			return destSpace;
		}

		public static ColorConversion findConversion(ColorSpace sourceSpace,
				ColorSpace destSpace)
		{
			// Only RGB565 and GRAY8 sources are mapped. Any other pair, such as GRAY8 to YUV420P,
			// returns null. A null sourceSpace throws NullPointerException at the switch.
			switch (sourceSpace) {
			case RGB565:
				switch (destSpace) {
				case RGB565:
					return RGB565_TO_RGB565;
				case GRAY8:
					return RGB565_TO_GRAY8;
				case GRAY8_RED:
					return RGB565_TO_GRAY8_RED;
				case GRAY8_GREEN:
					return RGB565_TO_GRAY8_GREEN;
				case GRAY8_BLUE:
					return RGB565_TO_GRAY8_BLUE;
				case YUV420P:
					return RGB565_TO_YUV420P;
				case YUV420SP:
					return RGB565_TO_YUV420SP;
				default:
					return null;
				}
			case GRAY8:
				switch (destSpace) {
				case RGB565:
					return GRAY8_TO_RGB565;
				default:
					return null;
				}
			default:
				return null;
			}
		}

		private ColorSpace sourceSpace;
		private ColorSpace destSpace;
	}

	public enum ColorSpace
	{
		/**
		 * These integer codes are what the convertColor methods pass to UsbJNI.
		 */
		RGB565 (1), GRAY8 (10), GRAY8_RED (11), GRAY8_GREEN (12), GRAY8_BLUE (
				13), YUV420P (20), YUV420SP (21);

		public static ColorSpace fromName(String name)
		{
			return Enum.valueOf (ColorSpace.class, name);
		}

		public static ColorSpace[] allValues()
		{
			return values ().clone ();
		}

		ColorSpace(int code)
		{
			this.code = code;
		}

		int getCode()
		{
			return code;
		}

		static ColorSpace fromCode(int code)
		{
			// Performs a linear scan over all seven constants. An unmatched code such as 2 returns
			// null.
			for (ColorSpace value : allValues ()) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}

		private int code;
	}

	public static void convertColor(ColorConversion conversion, int width,
			int height, int source_stride, byte[] source, int dest_stride,
			byte[] dest) throws UsbException
	{
		// The conversion is reduced to its source and destination codes. A null conversion throws
		// before UsbJNI is reached.
		UsbJNI.convertColor (conversion
				.getSourceSpace ().getCode (),
				width, height, source_stride, source, conversion
						.getDestSpace ().getCode (),
				dest_stride, dest);
	}

	public static void convertColorToAddress(ColorConversion conversion,
			int width, int height, int source_stride, byte[] source,
			int dest_stride, int dest_byte_size, long dest_array_address)
			throws UsbException
	{
		// Here the destination is given as a long address and byte size instead of a Java array.
		UsbJNI.convertColorToAddress (conversion.getSourceSpace ()
				.getCode (), width, height, source_stride, source, conversion
						.getDestSpace ().getCode (),
				dest_stride, dest_byte_size, dest_array_address);
	}

	public static void convertColorFromAddress(ColorConversion conversion,
			int width, int height, int source_stride, int source_byte_size,
			long source_array_address, int dest_stride, byte[] dest)
					throws UsbException
	{
		// Mirrors the previous method, but the source is given by address and byte size.
		UsbJNI.convertColorFromAddress (conversion
				.getSourceSpace ().getCode (),
				width, height, source_stride, source_byte_size,
				source_array_address, conversion
						.getDestSpace ().getCode (),
				dest_stride, dest);
	}

	public static void transformImage(int srcWidth, int srcHeight,
			int srcBytes, byte[] srcBuffer, int dstStride, boolean flipHorizontal,
			boolean flipVertical, byte[] dstBuffer, int[] jpegError)
					throws UsbException
	{
		// A null jpegError is replaced with a one-element scratch array, so UsbJNI always receives
		// an array. Whatever is written there is then not visible to the caller.
		UsbJNI.transformImage (srcWidth, srcHeight,
				srcBytes, srcBuffer, dstStride, flipHorizontal, flipVertical, dstBuffer,
				jpegError == null ? new int[1]
						: jpegError);
	}

	public static int toInChannelConfig(int channels)
	{
		// Only 1 and 2 channels are accepted. Any other count throws.
		switch (channels) {
		case 1:
			return AudioFormat.CHANNEL_IN_MONO;
		case 2:
			return AudioFormat.CHANNEL_IN_STEREO;
		default:
			throw new IllegalArgumentException ();
		}
	}

	public static int fromInChannelConfig(int channelConfig)
	{
		// Inverts toInChannelConfig. Masks other than mono and stereo throw.
		switch (channelConfig) {
		case AudioFormat.CHANNEL_IN_MONO:
			return 1;
		case AudioFormat.CHANNEL_IN_STEREO:
			return 2;
		default:
			throw new IllegalArgumentException ();
		}
	}

	public static int toOutChannelConfig(int channels)
	{
		// This is the output-side counterpart of toInChannelConfig.
		switch (channels) {
		case 1:
			return AudioFormat.CHANNEL_OUT_MONO;
		case 2:
			return AudioFormat.CHANNEL_OUT_STEREO;
		default:
			throw new IllegalArgumentException ();
		}
	}

	public static int fromOutChannelConfig(int channelConfig)
	{
		// Inverts toOutChannelConfig.
		switch (channelConfig) {
		case AudioFormat.CHANNEL_OUT_MONO:
			return 1;
		case AudioFormat.CHANNEL_OUT_STEREO:
			return 2;
		default:
			throw new IllegalArgumentException ();
		}
	}

	public static int bytesPerSample(int format)
	{
		// Only 16-bit and 8-bit PCM are known. Other encodings throw.
		switch (format) {
		case AudioFormat.ENCODING_PCM_16BIT:
			return 2;
		case AudioFormat.ENCODING_PCM_8BIT:
			return 1;
		default:
			throw new IllegalArgumentException ();
		}
	}

	public static int toPcmEncoding(int subsampling)
	{
		// The results 2 and 3 equal AudioFormat.ENCODING_PCM_16BIT and ENCODING_PCM_8BIT, so this
		// inverts bytesPerSample.
		switch (subsampling) {
		case 2:
			return 2;
		case 1:
			return 3;
		default:
			throw new IllegalArgumentException ();
		}
	}

	public static void downscale(int width, int height,
			int source_stride, int pixel_size, byte[] source, int divide,
			int dest_offset, int dest_stride, byte[] dest)
					throws UsbException
	{
		// All arguments reach UsbJNI unchanged. No bounds are checked on the Java side.
		UsbJNI.downscale (width, height,
				source_stride, pixel_size, source, divide, dest_offset,
				dest_stride, dest);
	}

	public static void downscaleToAddress(int width, int height,
			int source_stride, int pixel_size, byte[] source, int divide,
			int dest_offset, int dest_stride, long dest_array_address)
					throws UsbException
	{
		// Takes the destination by address. The source is still a Java array.
		UsbJNI.downscaleToAddress (width, height,
				source_stride, pixel_size, source, divide, dest_offset,
				dest_stride, dest_array_address);
	}

	public static void downscaleFromAddress(int width, int height,
			int source_stride, int pixel_size, long source_array_address,
			int divide, int dest_offset, int dest_stride,
			byte[] dest) throws UsbException
	{
		// Takes the source by address. The destination is a Java array.
		UsbJNI.downscaleFromAddress (width, height,
				source_stride, pixel_size, source_array_address, divide,
				dest_offset, dest_stride, dest);
	}

	/**
	 * <p> gets a device ID from device object.</p>
	 *
	 * @param device gets a device ID from this device object.
	 * @return returns ID. returns -1 when device is null.
	 */
	public static int getDeviceId (UsbDevice device) {
		// Returns -1 for a null device; otherwise it returns the device's own ID.
		return device == null ? -1 : device.getDeviceId ();
	}

	/**
	 * <p> gets the file descriptor of an opened device.</p>
	 *
	 * @return returns -1 when device is null or not opened.
	 */
	public static int getFileDescriptor (UsbDevice device) {
		// Returns -1 for a null device; otherwise it returns whatever the device reports.
		return device == null ? -1 : device.getFileDescriptor ();
	}
}
