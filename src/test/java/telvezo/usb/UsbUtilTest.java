/*
 * Draws a 32 × 16 JPEG, red on the left half and blue on the right, and decodes it with
 * UsbUtil.transformImage into RGB565 rows 40 pixels apart. It checks sampled pixels both plain and
 * mirrored both ways, and expects a buffer shifted off its JPEG start to fail with
 * INVALID_JPEG_FORMAT.
 */
package telvezo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UsbUtil.transformImage as the preview uses it: MJPEG frames to RGB565 rows, flipped on request. */
@RunWith(RobolectricTestRunner.class)
public class UsbUtilTest {
	/**
	 * STRIDE is wider than W, so the rows are padded: the output needs 40 × 16 × 2 = 1280 bytes.
	 */
	private static final int W = 32, H = 16, STRIDE = 40;

	/** A JPEG whose left half is red and right half blue. */
	private static byte[] jpeg() throws Exception {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, W / 2, H);
		g.setColor(Color.BLUE);
		g.fillRect(W / 2, 0, W / 2, H);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** The 5-bit red and blue of the RGB565 pixel at (x, y). */
	private static int[] redBlue(byte[] rgb, int x, int y) {
		// Each pixel is 2 bytes, low byte first. v >> 11 keeps the top five bits (red) and v &
		// 0x1f the low five (blue).
		int o = (y * STRIDE + x) * 2, v = (rgb[o] & 0xff) | (rgb[o + 1] & 0xff) << 8;
		return new int[] { v >> 11, v & 0x1f };
	}

	@Test
	public void decodesJpegIntoStrideRowsAndFlips() throws Exception {
		byte[] src = jpeg(), rgb = new byte[STRIDE * H * 2];
		UsbUtil.transformImage(W, H, src.length, src, STRIDE, false, false, rgb, null);
		// On a 0..31 scale, above 27 and below 4 leave room for JPEG's lossy colour. (4, 4) is in
		// the red half and (28, 12) in the blue.
		assertTrue(redBlue(rgb, 4, 4)[0] > 27 && redBlue(rgb, 4, 4)[1] < 4);
		assertTrue(redBlue(rgb, W - 4, H - 4)[1] > 27 && redBlue(rgb, W - 4, H - 4)[0] < 4);

		UsbUtil.transformImage(W, H, src.length, src, STRIDE, true, true, rgb, null);
		// Mirrored left to right, (4, 4) now shows blue; the vertical flip changes no colour,
		// since both halves cover every row.
		assertTrue(redBlue(rgb, 4, 4)[1] > 27 && redBlue(rgb, 4, 4)[0] < 4);
		assertTrue(redBlue(rgb, W - 4, 1)[0] > 27);
	}

	@Test
	public void badJpegGivesInvalidJpegFormat() throws Exception {
		byte[] src = jpeg(), rgb = new byte[STRIDE * H * 2];
		byte[] notJpeg = new byte[src.length];
		// Drops the first two bytes, the JPEG start marker, and leaves the last two zero at the
		// same length.
		System.arraycopy(src, 2, notJpeg, 0, src.length - 2);
		try {
			UsbUtil.transformImage(W, H, notJpeg.length, notJpeg, STRIDE, false, false, rgb, new int[1]);
			fail();
		} catch (UsbException e) {
			assertEquals(ErrorCode.INVALID_JPEG_FORMAT, e.getErrorCode());
		}
	}
}
