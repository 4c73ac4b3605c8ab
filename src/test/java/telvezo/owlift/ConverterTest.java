/*
 * Checks the Converter's mapping of raw thermal frames to 16-bit pixels, the TempTable's
 * temperatures and the FrameScaler's magnification, with error code 18 for bad arguments. Each
 * test opens an OwliftUsbDevice and gives its native pointer to a new Converter, and close
 * releases it after the test. Frames are 80 by 60 values of 1/100 K in little-endian 16-bit.
 */
package telvezo.owlift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telvezo.owlift.OwliftInfo.DecodeType;

/** Converter, TempTable and FrameScaler over the native library (stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
	/**
	 * BLACK and WHITE are the lowest and highest 16-bit output values.
	 */
	private static final int W = 80, H = 60, BLACK = 0, WHITE = 0xFFFF;

	private OwliftUsbDevice device;
	private Converter converter;

	@Before
	public void open() {
		device = new OwliftUsbDevice();
		converter = new Converter();
		converter.setNativePtr(device.open());
	}

	@After
	public void close() {
		device.close();
	}

	/** A raw frame of 1/100 K values: the given ones first, the rest at rest. */
	private static byte[] frame(int rest, int... first) {
		// Two bytes per pixel, low byte first.
		byte[] raw = new byte[W * H * 2];
		for (int i = 0; i < W * H; i++) {
			int t = i < first.length ? first[i] : rest;
			raw[2 * i] = (byte) t;
			raw[2 * i + 1] = (byte) (t >> 8);
		}
		return raw;
	}

	private static int pixel(byte[] buf, int stride, int x, int y) {
		// Stride is in pixels, so the byte offset is twice the pixel index.
		int i = (y * stride + x) * 2;
		return (buf[i] & 0xFF) | (buf[i + 1] & 0xFF) << 8;
	}

	private byte[] convert(byte[] raw, DecodeType type) {
		byte[] rgb = new byte[W * H * 2];
		// 0 means success; the output buffer also holds two bytes per pixel.
		assertEquals(0, converter.convert(W, raw, W, rgb, rgb.length, type));
		return rgb;
	}

	private TempTable table() {
		TempTable t = new TempTable(W, H);
		// setTempTable fills the table from the last frame converted, so it has to come after
		// convert.
		assertEquals(0, converter.setTempTable(t));
		return t;
	}

	@Test
	public void setRangeMapsTemperaturesAndKeepsThem() {
		// 30000 to 31000 is 300.00 K to 310.00 K.
		converter.setRange(30000, 31000);
		// 29015 lies below the range and gives black, 32000 lies above and gives white, 30500
		// falls in between.
		byte[] rgb = convert(frame(30000, 29015, 30500, 32000), DecodeType.OWDECODETYPE_GRAY_16);
		assertEquals(BLACK, pixel(rgb, W, 0, 0));
		assertEquals(WHITE, pixel(rgb, W, 2, 0));
		int mid = pixel(rgb, W, 1, 0);
		assertNotEquals(BLACK, mid);
		assertNotEquals(WHITE, mid);
		TempTable t = table();
		// The table keeps the unclamped value: 29015 / 100 = 290.15 K.
		assertEquals(290.15, t.getTemperature(0, 0), 1e-9);
		assertEquals(305.0, t.getTemperature(1, 0), 0);
		assertEquals(300.0, t.getTemperature(W - 1, H - 1), 0);
		try {
			// A range with equal bounds is rejected.
			converter.setRange(31000, 31000);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void agcTypesUseTheFramesOwnRange() {
		// half the frame at 30000, half at 30010, one hot pixel at 40000; the set range is wide
		int[] first = new int[W * H / 2 + 1];
		java.util.Arrays.fill(first, 30000);
		first[W * H / 2] = 40000;
		byte[] raw = frame(30010, first);
		converter.setRange(20000, 50000);
		// hot is index 2400, at x = 0, y = 30; warm is 2401, the first pixel at 30010, at x = 1, y
		// = 30.
		int hot = W * H / 2, warm = hot + 1;

		byte[] plain = convert(raw, DecodeType.OWDECODETYPE_GRAY_16);
		// The plain type uses the set range, and there 30000 and 30010 give the same pixel.
		assertEquals(pixel(plain, W, 0, 0), pixel(plain, W, warm % W, warm / W));
		assertNotEquals(BLACK, pixel(plain, W, 0, 0));

		byte[] linear = convert(raw, DecodeType.OWDECODETYPE_LINEAR_AGC_GRAY_16);
		// Linear AGC spans the frame's own 30000 to 40000, so 30000 is black, 30010 still rounds
		// to black and 40000 is white.
		assertEquals(BLACK, pixel(linear, W, 0, 0));
		assertEquals(BLACK, pixel(linear, W, warm % W, warm / W));
		assertEquals(WHITE, pixel(linear, W, hot % W, hot / W));

		// non-linear: by rank, so the warm half sits mid-scale
		byte[] nonLinear = convert(raw, DecodeType.OWDECODETYPE_NON_LINEAR_AGC_GRAY_16);
		assertEquals(BLACK, pixel(nonLinear, W, 0, 0));
		int warmColor = pixel(nonLinear, W, warm % W, warm / W);
		assertNotEquals(BLACK, warmColor);
		assertNotEquals(WHITE, warmColor);
	}

	@Test
	public void emissivityScalesTemperatures() {
		// Only the table matters here; the converted pixels are discarded.
		convert(frame(30000), DecodeType.OWDECODETYPE_RAINBOW_16);
		TempTable t = table();
		t.setEmissivity(0.5);
		// Emissivity divides by its fourth root: 300 / 0.5^0.25 is about 356.76 K.
		assertEquals(300 / Math.pow(0.5, 0.25), t.getTemperature(3, 3), 1e-9);
		t.setEmissivity(2);
		// An emissivity above 1 leaves the value as it is.
		assertEquals(300.0, t.getTemperature(3, 3), 0);
		t.setEmissivity(0);
		// Emissivity 0 gives 0, and so does a coordinate outside the table.
		assertEquals(0.0, t.getTemperature(3, 3), 0);
		assertEquals(0.0, t.getTemperature(-1, 3), 0);
	}

	@Test
	public void frameScalerMagnifiesAndBadSizesGive18() {
		byte[] src = new byte[W * H * 2];
		for (int i = 0; i < src.length; i++)
			src[i] = (byte) (i / 2 * 7);
		byte[] dst = new byte[W * 3 * H * 3 * 2];
		// Magnifying 3 times: each source pixel fills a 3 by 3 block, so (5,4) covers (15..17,
		// 12..14) and (6,4) starts at x = 18.
		assertEquals(0, FrameScaler.convertFrame(W, H, W, W * 3, src, dst));
		assertEquals(pixel(src, W, 5, 4), pixel(dst, W * 3, 15, 12));
		assertEquals(pixel(src, W, 5, 4), pixel(dst, W * 3, 17, 14));
		assertEquals(pixel(src, W, 6, 4), pixel(dst, W * 3, 18, 14));

		// A destination two bytes short, a destination stride without magnification, and a source
		// stride larger than the width are each refused with 18.
		assertEquals(18, FrameScaler.convertFrame(W, H, W, W * 3, src, new byte[dst.length - 2]));
		assertEquals(18, FrameScaler.convertFrame(W, H, W, W, src, dst));
		assertEquals(18, FrameScaler.convertFrame(W, H, W * 2, W * 3, src, dst));
		// A null or too-short input frame and a null table also give 18.
		assertEquals(18, converter.convert(W, null, W, dst, dst.length, DecodeType.OWDECODETYPE_GRAY_16));
		assertEquals(18, converter.convert(W, new byte[2], W, src, src.length, DecodeType.OWDECODETYPE_GRAY_16));
		assertEquals(18, converter.setTempTable(null));
		// A Converter with no native pointer fails with ERROR_LIMIT.
		assertEquals(Converter.ERROR_LIMIT, new Converter().convert(W, src, W, src, src.length, DecodeType.OWDECODETYPE_GRAY_16));
	}
}
