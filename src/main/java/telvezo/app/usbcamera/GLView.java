/*
 * Keeps one Bitmap per camera and repaints from them. setImageSize fixes the image and texture
 * sizes and drops old frames. drawCameraFrame converts an RGB565 buffer into a shared int array
 * and copies it into that camera's Bitmap, and onDraw scales each of the first validLength bitmaps
 * into the rectangle targetRect computes. The lock guards frames, pixels, sizes and the reused
 * Rect, because frames arrive off the UI thread while drawing and touch mapping run on it.
 * setNumCams replaces the array and so discards every frame.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.Arrays;

/**
 * The camera preview. Frames arrive as RGB565 (two bytes a pixel, low byte first), in rows of the
 * texture width that setImageSize gives; the latest frame of each camera is kept as a Bitmap and
 * drawn scaled to fit. With two valid textures each camera gets one half, side by side. Frames
 * may come from any thread: they are converted at once and a redraw is posted.
 */
public class GLView extends View {
	private final Object lock = new Object();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * source always covers the whole image; drawBitmap scales it into target.
	 */
	private final Rect source = new Rect();
	/**
	 * One Rect is reused, so its value holds only until the next targetRect call under the lock.
	 */
	private final Rect target = new Rect();
	private Bitmap[] frames = new Bitmap[1];
	/**
	 * A scratch ARGB buffer of imageWidth*imageHeight, allocated at the first frame after a size
	 * change and shared by all cameras.
	 */
	private int[] pixels;
	private int imageWidth;
	private int imageHeight;
	private int textureWidth;
	private int textureHeight;
	private int validLength = 1;
	private boolean fullScreen = false;
	/**
	 * Volatile because onSizeChanged writes it on the UI thread while other threads may read it.
	 */
	private volatile boolean surfaceReady = false;

	public GLView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	public void setNumCams(int count) {
		synchronized (lock) {
			// Keeps at least one slot, so camera 0 always has one.
			frames = new Bitmap[Math.max(count, 1)];
		}
	}

	/** How many cameras are shown: 1 fills the view, 2 splits it into halves. */
	public void setValidTextureLength(int len) {
		synchronized (lock) {
			// Clamped to 1..frames.length, so onDraw stays inside the array and targetRect never
			// divides by zero; e.g. 3 with two slots gives 2.
			validLength = Math.max(1, Math.min(len, frames.length));
		}
		postInvalidate();
	}

	/** In full screen the frame fills the whole view; otherwise its aspect ratio is kept. */
	public void setFullScreen(boolean full) {
		fullScreen = full;
		postInvalidate();
	}

	public boolean isSurfaceReady() {
		return surfaceReady;
	}

	public void setImageSize(int width, int height, int texWidth, int texHeight) {
		synchronized (lock) {
			imageWidth = width;
			imageHeight = height;
			textureWidth = texWidth;
			textureHeight = texHeight;
			source.set(0, 0, width, height);
			// pixels is dropped so the next frame allocates it at the new size; bitmaps go too,
			// since their size is fixed when they are created.
			pixels = null;
			Arrays.fill(frames, null);
		}
		postInvalidate();
	}

	public int getTextureWidth() {
		return textureWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}

	/** Draws the frame of the first camera; null clears the view. */
	public void drawFrame(byte[] data) {
		if (data == null) {
			synchronized (lock) {
				Arrays.fill(frames, null);
			}
			postInvalidate();
			return;
		}
		drawCameraFrame(data, 0);
	}

	public void drawCameraFrame(byte[] data, int index) {
		synchronized (lock) {
			// Frames for an unknown camera, or that arrive before setImageSize, are ignored.
			if (index < 0 || index >= frames.length || imageWidth <= 0 || imageHeight <= 0) {
				return;
			}
			// Rows lie textureWidth pixels apart in data, and the max keeps the stride at least
			// one image row; e.g. texture 1024 and image 640 read row y from byte y*2048.
			int stride = Math.max(textureWidth, imageWidth);
			if (pixels == null) {
				pixels = new int[imageWidth * imageHeight];
			}
			for (int y = 0; y < imageHeight; y++) {
				int src = y * stride * 2;
				int dst = y * imageWidth;
				for (int x = 0; x < imageWidth; x++, src += 2) {
					// A buffer shorter than the image pads the rest with black instead of
					// throwing.
					if (src + 1 >= data.length) {
						pixels[dst + x] = Color.BLACK;
						continue;
					}
					// Low byte first, with red in the top 5 bits, green in the middle 6 and blue
					// in the low 5.
					int v = (data[src] & 0xff) | ((data[src + 1] & 0xff) << 8);
					int r = (v >> 11) & 0x1f;
					int g = (v >> 5) & 0x3f;
					int b = v & 0x1f;
					// Each channel widens to 8 bits by repeating its top bits, so full scale
					// reaches 255: red 31 gives 248|7 = 255, green 63 gives 252|3 = 255.
					pixels[dst + x] = Color.rgb((r << 3) | (r >> 2), (g << 2) | (g >> 4),
							(b << 3) | (b >> 2));
				}
			}
			Bitmap bmp = frames[index];
			if (bmp == null) {
				bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
				frames[index] = bmp;
			}
			// Copying under the lock keeps onDraw from drawing a half-written bitmap and another
			// camera from overwriting pixels mid-copy.
			bmp.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		}
		postInvalidate();
	}

	/**
	 * Maps a point of this view to pixel coordinates of a frameWidth x frameHeight frame of the
	 * first camera, clamped to the frame.
	 */
	public void toImagePoint(float x, float y, int frameWidth, int frameHeight, int[] xy) {
		int ix = 0;
		int iy = 0;
		synchronized (lock) {
			Rect dst = targetRect(0);
			if (dst.width() > 0 && dst.height() > 0) {
				// Scales from the drawn rectangle: with a 640-wide target at left 100 and a frame
				// width of 320, x = 420 gives (420-100)*320/640 = 160.
				ix = (int) ((x - dst.left) * frameWidth / dst.width());
				iy = (int) ((y - dst.top) * frameHeight / dst.height());
			}
		}
		// Points outside the drawn image, or any point when nothing has a size yet, clamp to the
		// frame's edges.
		xy[0] = Math.max(0, Math.min(ix, frameWidth - 1));
		xy[1] = Math.max(0, Math.min(iy, frameHeight - 1));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		surfaceReady = w > 0 && h > 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (lock) {
			for (int i = 0; i < validLength; i++) {
				if (frames[i] != null) {
					canvas.drawBitmap(frames[i], source, targetRect(i), paint);
				}
			}
		}
	}

	/** The part of the view that camera index fills, set in target; called with the lock held. */
	private Rect targetRect(int index) {
		// Each shown camera gets an equal column; with validLength 2 and a 1000-wide view, camera
		// 1 starts at x 500.
		int areaWidth = getWidth() / validLength;
		int left = areaWidth * index;
		int height = getHeight();
		if (fullScreen || imageWidth <= 0 || imageHeight <= 0) {
			target.set(left, 0, left + areaWidth, height);
			return target;
		}
		int w = areaWidth;
		// Fits the width first, using long arithmetic against overflow, and falls back to fitting
		// the height if the result is too tall; e.g. an area of 500x400 and an image of 640x480
		// give 500x375, centred at y 12.
		int h = (int) ((long) w * imageHeight / imageWidth);
		if (h > height) {
			h = height;
			w = (int) ((long) h * imageWidth / imageHeight);
		}
		int x = left + (areaWidth - w) / 2;
		int y = (height - h) / 2;
		target.set(x, y, x + w, y + h);
		return target;
	}
}
