/*
 * Checks which audio format pairs AudioConverter accepts, and how it reduces PCM input to 8 kHz
 * mono 16-bit. Each resample call returns the number of output bytes and leaves them at the start
 * of getBuffer.
 */
package telvezo.mediastream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class AudioConverterTest {
	/**
	 * Channels, bytes per sample and rate, in the order the constructor calls below use; this is
	 * the only output format accepted.
	 */
	private static final AudioFormat MONO_8K = new AudioFormat(1, 2, 8000);

	@Test
	public void rejectsUnsupportedFormats() {
		// Rejected: an output other than 8 kHz mono 16-bit, 8-bit input, and an input rate the
		// converter does not reduce, 44100 Hz.
		AudioFormat[][] pairs = {
			{ MONO_8K, new AudioFormat(1, 2, 16000) },
			{ MONO_8K, new AudioFormat(2, 2, 8000) },
			{ MONO_8K, new AudioFormat(1, 1, 8000) },
			{ new AudioFormat(1, 1, 8000), MONO_8K },
			{ new AudioFormat(2, 2, 44100), MONO_8K },
		};
		for (AudioFormat[] p : pairs) {
			try {
				new AudioConverter(p[0], 100, p[1]);
				fail(p[0] + " -> " + p[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void resamplesToEightKilohertzMono() {
		byte[] src = new byte[20];
		for (int i = 0; i < src.length; i++)
			src[i] = (byte) i;
		// 16 kHz stereo: the left sample of every second frame; a partial 8-byte group is dropped.
		AudioConverter c = new AudioConverter(new AudioFormat(2, 2, 16000), 6400, MONO_8K);
		// A 16 kHz stereo input is four times the output's byte rate, so 6400 input bytes give
		// room for 1600.
		assertEquals(1600, c.getOutputCapacity());
		// 20 bytes hold two whole 8-byte groups, which give the left samples at bytes 0-1 and 8-9,
		// so 4 bytes come out and bytes 16-19 are dropped.
		assertEquals(4, c.resample(src, 20));
		assertArrayEquals(new byte[] { 0, 1, 8, 9 }, Arrays.copyOf(c.getBuffer(), 4));
		// 16 kHz mono: every second sample.
		c = new AudioConverter(new AudioFormat(1, 2, 16000), 100, MONO_8K);
		// 10 bytes hold two 4-byte groups, which give samples at bytes 0-1 and 4-5; bytes 8-9 are
		// dropped.
		assertEquals(4, c.resample(src, 10));
		assertArrayEquals(new byte[] { 0, 1, 4, 5 }, Arrays.copyOf(c.getBuffer(), 4));
		// 8 kHz stereo: the left sample of each frame.
		c = new AudioConverter(new AudioFormat(2, 2, 8000), 100, MONO_8K);
		assertEquals(4, c.resample(src, 10));
		assertArrayEquals(new byte[] { 0, 1, 4, 5 }, Arrays.copyOf(c.getBuffer(), 4));
		// 8 kHz mono is copied.
		c = new AudioConverter(MONO_8K, 100, MONO_8K);
		// The length passed, not the array size, limits what is copied.
		assertEquals(6, c.resample(src, 6));
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5 }, Arrays.copyOf(c.getBuffer(), 6));
	}
}
