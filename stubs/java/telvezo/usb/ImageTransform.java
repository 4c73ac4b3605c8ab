package telvezo.usb;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the image routines of the native USB driver library (UsbUtil's transformImage,
 * convertColor and downscale natives), done in Java; JPEG decoding uses javax.imageio.
 * Strides count pixels. RGB565 pixels are 16-bit little-endian. "Addresses" (the *ToAddress and
 * *FromAddress forms) point into native buffers, which here are byte arrays kept in a table by
 * allocate(size): an address is a block's base plus an offset into it.
 */
final class ImageTransform {

	private static final int RGB565 = 1, GRAY8 = 10, GRAY8_RED = 11, GRAY8_GREEN = 12, GRAY8_BLUE = 13,
			YUV420P = 20, YUV420SP = 21;

	private static final TreeMap<Long, byte[]> MEMORY = new TreeMap<Long, byte[]>();
	private static long nextAddress = 0x10000000L;

	private ImageTransform() {
	}

	/** A zeroed native buffer of size bytes; returns its address. */
	static synchronized long allocate(int size) {
		final long a = nextAddress;
		MEMORY.put(a, new byte[size]);
		nextAddress += (size + 0xfff) & ~0xfffL;
		return a;
	}

	static synchronized void free(long address) {
		MEMORY.remove(address);
	}

	/** Copies byteSize bytes at address (to the end of its block when byteSize is -1). */
	static synchronized byte[] read(long address, int byteSize) throws UsbException {
		final Map.Entry<Long, byte[]> e = MEMORY.floorEntry(address);
		final long off = e == null ? -1 : address - e.getKey();
		if (e == null || off >= e.getValue().length || off + byteSize > e.getValue().length)
			throw new UsbException(ErrorCode.INVALID_VALUE);
		final byte[] b = new byte[byteSize < 0 ? e.getValue().length - (int) off : byteSize];
		System.arraycopy(e.getValue(), (int) off, b, 0, b.length);
		return b;
	}

	static synchronized void write(long address, byte[] src) throws UsbException {
		read(address, src.length);
		final Map.Entry<Long, byte[]> e = MEMORY.floorEntry(address);
		System.arraycopy(src, 0, e.getValue(), (int) (address - e.getKey()), src.length);
	}

	static void convertColorToAddress(int srcSpace, int width, int height, int srcStride, byte[] src,
			int dstSpace, int dstStride, int dstByteSize, long dstAddress) throws UsbException {
		final byte[] dst = read(dstAddress, dstByteSize);
		convertColor(srcSpace, width, height, srcStride, src, dstSpace, dstStride, dst);
		write(dstAddress, dst);
	}

	static void convertColorFromAddress(int srcSpace, int width, int height, int srcStride, int srcByteSize,
			long srcAddress, int dstSpace, int dstStride, byte[] dst) throws UsbException {
		convertColor(srcSpace, width, height, srcStride, read(srcAddress, srcByteSize), dstSpace, dstStride, dst);
	}

	static void downscaleToAddress(int width, int height, int srcStride, int pixelSize, byte[] src, int divide,
			int dstOffset, int dstStride, long dstAddress) throws UsbException {
		final byte[] dst = read(dstAddress, -1);
		downscale(width, height, srcStride, pixelSize, src, divide, dstOffset, dstStride, dst);
		write(dstAddress, dst);
	}

	static void downscaleFromAddress(int width, int height, int srcStride, int pixelSize, long srcAddress,
			int divide, int dstOffset, int dstStride, byte[] dst) throws UsbException {
		final byte[] src = read(srcAddress, Math.max(0, (srcStride * (height - 1) + width) * pixelSize));
		downscale(width, height, srcStride, pixelSize, src, divide, dstOffset, dstStride, dst);
	}

	/**
	 * Decodes the JPEG in the first srcBytes of src into RGB565 rows of dstStride pixels, mirrored
	 * as asked. A buffer that is no JPEG sets jpegError[0] to 1 and throws INVALID_JPEG_FORMAT.
	 */
	static void transformImage(int width, int height, int srcBytes, byte[] src, int dstStride, boolean flipH,
			boolean flipV, byte[] dst, int[] jpegError) throws UsbException {
		if (width <= 0 || height <= 0 || dstStride < width || dst.length < (dstStride * (height - 1) + width) * 2)
			throw new UsbException(ErrorCode.TOO_SMALL_BUFFER_SIZE);
		BufferedImage img = null;
		if (srcBytes >= 4 && srcBytes <= src.length && (src[0] & 0xff) == 0xff && (src[1] & 0xff) == 0xd8) {
			try {
				img = ImageIO.read(new ByteArrayInputStream(src, 0, srcBytes));
			} catch (IOException | RuntimeException ex) {
				img = null;
			}
		}
		jpegError[0] = img == null ? 1 : 0;
		if (img == null)
			throw new UsbException(ErrorCode.INVALID_JPEG_FORMAT);
		final int w = Math.min(width, img.getWidth()), h = Math.min(height, img.getHeight());
		final int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			img.getRGB(0, y, w, 1, row, 0, w);
			final int dy = flipV ? height - 1 - y : y;
			for (int x = 0; x < w; x++)
				put565(dst, (dy * dstStride + (flipH ? width - 1 - x : x)) * 2, row[x]);
		}
	}

	private static void put565(byte[] dst, int o, int rgb) {
		final int v = (rgb >> 8 & 0xf800) | (rgb >> 5 & 0x07e0) | (rgb >> 3 & 0x001f);
		dst[o] = (byte) v;
		dst[o + 1] = (byte) (v >> 8);
	}

	private static int get565(byte[] src, int o) {
		final int v = (src[o] & 0xff) | (src[o + 1] & 0xff) << 8;
		final int r = v >> 11 & 0x1f, g = v >> 5 & 0x3f, b = v & 0x1f;
		return (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
	}

	/**
	 * Converts width x height pixels. Source RGB565 or GRAY8; destination RGB565, GRAY8 (luma),
	 * GRAY8_RED/GREEN/BLUE (one channel), YUV420P (Y plane, then U and V planes of half stride) or
	 * YUV420SP (Y plane, then interleaved U and V), the Y plane with dstStride.
	 */
	static void convertColor(int srcSpace, int width, int height, int srcStride, byte[] src, int dstSpace,
			int dstStride, byte[] dst) throws UsbException {
		final int sps = srcSpace == RGB565 ? 2 : 1;
		if (srcSpace != RGB565 && !(srcSpace == GRAY8 && dstSpace == RGB565))
			throw new UsbException(ErrorCode.INVALID_VALUE);
		final int dps = dstSpace == RGB565 ? 2 : 1;
		final boolean yuv = dstSpace == YUV420P || dstSpace == YUV420SP;
		final int dstSize = yuv ? dstStride * height + 2 * (dstStride / 2) * ((height + 1) / 2)
				: (dstStride * (height - 1) + width) * dps;
		if (width <= 0 || height <= 0 || srcStride < width || dstStride < width
				|| src.length < (srcStride * (height - 1) + width) * sps || dst.length < dstSize)
			throw new UsbException(ErrorCode.TOO_SMALL_BUFFER_SIZE);
		final int cw = dstStride / 2, uBase = dstStride * height, vBase = uBase + cw * ((height + 1) / 2);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				final int so = (y * srcStride + x) * sps, d = y * dstStride + x;
				final int rgb = sps == 2 ? get565(src, so) : (src[so] & 0xff) * 0x010101;
				final int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
				switch (dstSpace) {
				case RGB565:
					put565(dst, d * 2, rgb);
					break;
				case GRAY8:
					dst[d] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
					break;
				case GRAY8_RED:
					dst[d] = (byte) r;
					break;
				case GRAY8_GREEN:
					dst[d] = (byte) g;
					break;
				case GRAY8_BLUE:
					dst[d] = (byte) b;
					break;
				case YUV420P:
				case YUV420SP:
					dst[d] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
					if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < cw) {
						final int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
						final int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
						final int c = y / 2 * cw + x / 2;
						if (dstSpace == YUV420P) {
							dst[uBase + c] = (byte) u;
							dst[vBase + c] = (byte) v;
						} else {
							dst[uBase + 2 * c] = (byte) u;
							dst[uBase + 2 * c + 1] = (byte) v;
						}
					}
					break;
				default:
					throw new UsbException(ErrorCode.INVALID_VALUE);
				}
			}
	}

	/**
	 * Shrinks width x height pixels of pixelSize bytes by divide in both directions, each output
	 * pixel the mean of its divide x divide block (per RGB565 channel when pixelSize is 2, else
	 * per byte), written at byte dstOffset with rows of dstStride pixels.
	 */
	static void downscale(int width, int height, int srcStride, int pixelSize, byte[] src, int divide,
			int dstOffset, int dstStride, byte[] dst) throws UsbException {
		if (divide <= 0 || pixelSize <= 0 || width <= 0 || height <= 0 || srcStride < width)
			throw new UsbException(ErrorCode.INVALID_VALUE);
		final int ow = width / divide, oh = height / divide;
		if (src.length < (srcStride * (height - 1) + width) * pixelSize
				|| (oh > 0 && dst.length < dstOffset + (dstStride * (oh - 1) + ow) * pixelSize) || dstStride < ow)
			throw new UsbException(ErrorCode.TOO_SMALL_BUFFER_SIZE);
		final int n = divide * divide;
		for (int y = 0; y < oh; y++)
			for (int x = 0; x < ow; x++) {
				final int d = dstOffset + (y * dstStride + x) * pixelSize;
				if (pixelSize == 2) {
					int r = 0, g = 0, b = 0;
					for (int j = 0; j < divide; j++)
						for (int i = 0; i < divide; i++) {
							final int p = get565(src, ((y * divide + j) * srcStride + x * divide + i) * 2);
							r += p >> 16 & 0xff;
							g += p >> 8 & 0xff;
							b += p & 0xff;
						}
					put565(dst, d, (r / n) << 16 | (g / n) << 8 | b / n);
				} else {
					for (int k = 0; k < pixelSize; k++) {
						int sum = 0;
						for (int j = 0; j < divide; j++)
							for (int i = 0; i < divide; i++)
								sum += src[((y * divide + j) * srcStride + x * divide + i) * pixelSize + k] & 0xff;
						dst[d + k] = (byte) (sum / n);
					}
				}
			}
	}
}
