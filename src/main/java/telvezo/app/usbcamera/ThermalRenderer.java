/*
 * Turns raw thermal camera frames into magnified RGB 565 texture bytes, optionally overlaid with
 * temperature labels and a timestamp. ThermalRenderer owns the USB device, a lazily created
 * Converter and the display settings. startDevice opens the device and hands its handle to the
 * converter; stopDevice closes the device and drops both. For each frame, render has the converter
 * fill a cached TempTable, scales the frame with FrameScaler into a reused buffer and, when any
 * overlay is on, draws through a bitmap and copies its pixels back out. Range settings go straight
 * to the converter; decode type changes produce a new decode handle.
 */
package telvezo.app.usbcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import telvezo.owlift.Converter;
import telvezo.owlift.FrameScaler;
import telvezo.owlift.OwliftUsbDevice;
import telvezo.owlift.OwliftInfo;
import telvezo.owlift.TempTable;
import telvezo.usb.UsbDevice;
import telvezo.usb.UvcCallback;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Per-instance state is shared between the setters and render; the scratch buffer, table, bitmap
 * and canvas are each created on first use and then reused.
 */
public class ThermalRenderer {
	// constants
	static final int THERMAL_VENDOR_ID = 0x2588;
	static final int THERMAL_PRODUCT_ID = 0x2300;
	static final int DEFAULT_MIN_TEMP = 0x70F2;
	static final int DEFAULT_MAX_TEMP = 0x7d72;
	static final int RANGE_LIMIT_MIN = 0x6AB3;
	static final int RANGE_LIMIT_MAX = 0x89F3;
	static final int MARKER_HIGHEST = 0;
	static final int MARKER_LOWEST = 1;
	static final int MARKER_CENTER = 2;
	static final int UNIT_CELSIUS = 0;
	static final int UNIT_FAHRENHEIT = 1;
	static final int UNIT_KELVIN = 2;
	/**
	 * Multiplies table coordinates into pixel coordinates when labels are placed; for example,
	 * table point (10, 5) is drawn at (30, 15).
	 */
	static final int MAGNIFY_FACTOR = 3;
	final static int VIEW_WIDTH = 80;
	final static int VIEW_HEIGHT = 80;
	final static int TEXTURE_WIDTH = 64;
	final static int TEXTURE_HEIGHT = 60;
	/**
	 * Side length in pixels of the square drawn behind each temperature label, centered on the
	 * marked point where the frame edges allow.
	 */
	private static final int LABEL_BOX_SIZE = 50;
	private static final int LABEL_PADDING = 5;
	// variables
	private OwliftUsbDevice device = null;
	private Converter decoder = null;
	/**
	 * Decode handle built in the constructor from decodeType and rebuilt whenever the decode type
	 * changes.
	 */
	private long decodeProc = 0L;
	private long deviceHandle = 0L;
	/**
	 * setMinTemp and setMaxTemp keep rangeMin strictly below rangeMax by clamping the incoming
	 * value.
	 */
	private int rangeMin = DEFAULT_MIN_TEMP;
	private int rangeMax = DEFAULT_MAX_TEMP;
	private int temperatureUnit = UNIT_CELSIUS;
	private OwliftInfo.DecodeType decodeType = OwliftInfo.DecodeType.OWDECODETYPE_BLUE_ORANGE_16;
	private byte[] magnifiedBuffer = null;
	private boolean showHighest = false;
	private boolean showLowest = false;
	private boolean showCenter = false;
	private Canvas drawCanvas = null;
	private Bitmap overlayBitmap = null;
	private Paint textPaint;
	private Paint labelBackgroundPaint;
	private Paint highPaint;
	private Paint centerPaint;
	private Paint lowPaint;
	/**
	 * Center marker position in table coordinates, not in magnified pixels; drawExtremes reads the
	 * temperature here and drawTemperatureLabel scales it.
	 */
	private int crossX;
	private int crossY;
	private boolean showTimestamp;
	private Paint timestampPaint;
	private Paint timestampBackgroundPaint;
	private int lineHeight;
	private android.graphics.RectF timestampRect;
	private TempTable cachedTable;
	public ThermalRenderer() {
		decodeProc = OwliftInfo.createHandle(decodeType);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xFF000000);
		textPaint.setTextSize(15);
		int bgColor = Color.argb(128, 240, 240, 240);
		labelBackgroundPaint = new Paint();
		labelBackgroundPaint.setColor(bgColor);
		labelBackgroundPaint.setAntiAlias(true);
		highPaint = new Paint();
		highPaint.setColor(Color.argb(255, 255, 98, 50));
		centerPaint = new Paint();
		centerPaint.setColor(0xFFFFFFFF);
		lowPaint = new Paint();
		lowPaint.setColor(Color.argb(255, 167, 107, 223));
		timestampPaint = new Paint();
		timestampPaint.setColor(0xFF000000);// text color
		timestampPaint.setTextSize(12);
		timestampPaint.setAntiAlias(true);
		timestampBackgroundPaint = new Paint();
		timestampBackgroundPaint.setColor(bgColor);
		timestampBackgroundPaint.setAntiAlias(true);
		// Baseline spacing for the two timestamp lines; drawTimestamp places them at lineHeight +
		// 5 and 2 * lineHeight + 5.
		lineHeight = (int) (timestampPaint.getFontMetrics().descent - timestampPaint.getFontMetrics().ascent);
		int dateTxtHeightSize = (int) (timestampPaint.getFontMetrics().bottom - timestampPaint.getFontMetrics().top);
		String sample = "MM/dd yyyy"; // time string max length
		float [] widths = new float[sample.length()];
		int strWdSz = 0;
		int count = timestampPaint.getTextWidths(sample, widths);
		for(int i=0; i<count; i++) {
			// The compound assignment truncates each float character width to int before it is
			// added, so the total can fall slightly short.
			strWdSz += widths[i];
		}
		int margin = 5;
		// The background box is sized for two text lines plus margins, matching the date and time
		// lines that drawTimestamp writes inside it.
		timestampRect = new android.graphics.RectF(margin, margin, strWdSz+margin+2, dateTxtHeightSize*2+margin+2);
	} // constructor
	private Converter obtainDecoder() {
		// Created on first use; stopDevice sets it back to null, so the next setter or render call
		// starts a fresh Converter.
		if(decoder == null) {
			decoder = new Converter();
		}
		return decoder;
	} // obtainDecoder
	void stopDecoder() {
		// Precondition: a decoder must already exist, because this method does not create one.
		if(decoder == null) {
			throw new IllegalStateException();
		}
		decoder.stop();
	} // stopDecoder
	int getMinTemp() {
		return rangeMin;
	} // getMinTemp
	void setMinTemp(int min) {
		// An unchanged value skips the converter call. Otherwise the value is clamped; for
		// example, with rangeMax 100, setMinTemp(150) stores 99.
		if(min != rangeMin) {
			if(min >= rangeMax) {
				min = rangeMax - 1;
			}
			rangeMin = min;
			// change range
			obtainDecoder().setRange(rangeMin, getMaxTemp());
		}
	} // setMinTemp
	int getMaxTemp() {
		return rangeMax;
	} // getMaxTemp
	void setMaxTemp(int max) {
		if(max != rangeMax) {
			// Mirrors setMinTemp; for example, with rangeMin 50, setMaxTemp(20) stores 51 before
			// the range is sent to the converter.
			if(max <= rangeMin) {
				max = rangeMin + 1;
			}
			rangeMax = max;
			// change range
			obtainDecoder().setRange(getMinTemp(), rangeMax);
		}
	} // setMaxTemp
	int getTempUnit() {
		return temperatureUnit;
	} // getTempUnit
	void setTempUnit(int tempUnit) {
		temperatureUnit = tempUnit;
	} // setTempUnit
	OwliftInfo.DecodeType getDecodeType() {
		return this.decodeType;
	} // getDecodeType
	void setDecodeTypeCode(final int type) {
		setDecodeType(OwliftInfo.DecodeType.fromCode(type), null);
	} // setDecodeTypeCode
	void setDecodeType(OwliftInfo.DecodeType decodeType, UvcCallback uvcFunc) {
		if(decodeType != this.decodeType) {
			this.decodeType = decodeType;
			decodeProc = OwliftInfo.createHandle(decodeType);
			// With a null callback, as from setDecodeTypeCode, only decodeProc changes. Callers
			// read it through getDecodeProc.
			if(uvcFunc != null) {
				uvcFunc.setDecodeProc(decodeProc);
			}
		}
	} // setDecodeType
	boolean isMarkEnabled(final int type) {
		boolean ret = false;
		// Unknown marker types report false, and setMarkEnabled ignores them.
		switch(type) {
			case MARKER_HIGHEST:
				ret = showHighest;
				break;
			case MARKER_LOWEST:
				ret = showLowest;
				break;
			case MARKER_CENTER:
				ret = showCenter;
				break;
		} // switch
		return ret;
	} // isMarkEnabled
	void setMarkEnabled(final int type, boolean enable) {
		switch(type) {
			case MARKER_HIGHEST:
				showHighest = enable;
				break;
			case MARKER_LOWEST:
				showLowest = enable;
				break;
			case MARKER_CENTER:
				showCenter = enable;
				break;
		} // switch
	} // setMarkEnabled
	void setMarkPoint(int centerX, int centerY) {
		crossX = centerX;
		crossY = centerY;
	} // setMarkPoint
	boolean isDateDisplayed() {
		return showTimestamp;
	} // isDateDisplayed
	void setDateDisplayed(boolean enable) {
		showTimestamp = enable;
	}
	void startDevice() {
		// A device that is still open is closed first, so repeated starts replace the device
		// instead of stacking handles.
		if (deviceHandle != 0L) {
			device.close();
		}
		device = new OwliftUsbDevice();
		deviceHandle = device.open();
		// The converter reads frames through this native handle, so it must be set after open
		// succeeds and before render is called.
		obtainDecoder().setNativePtr(deviceHandle);
	} // startDevice
	void stopDevice() {
		if (deviceHandle != 0L && device != null) {
			device.close();
			deviceHandle = 0L;
		}
		if (decoder != null) {
			// deviceHandle is 0 here whenever an open device was just closed, so the converter is
			// detached before it is discarded.
			decoder.setNativePtr(deviceHandle);
		}
		decoder = null;
		device = null;
	} // stopDevice
	void setDevice(final UsbDevice dev) {
		if(device != null) {
			device.setUsbDevice(dev);
		}
	} // setDevice
	int getFirmwareVersion() {
		// Returns getNumStreams of the device, or 0 when no device is open.
		return device == null ? 0 : device.getNumStreams();
	} // getFirmwareVersion
	String getSerialNumber() {
		String s = null;
		if(device != null) {
			final int[] serials = device.getStreamInfo();
			if(serials != null && serials.length > 0) {
				final StringBuilder sb = new StringBuilder();
				// Each value becomes at least four lowercase hex digits and the values are joined
				// by dashes; for example, {0x12, 0xabcd} gives "0012-abcd". With no device or an
				// empty array the result is null.
				for(int i = 0; i < serials.length; i++) {
					if(i != 0)
						sb.append("-");
					sb.append(String.format(Locale.JAPAN, "%04x", serials[i]));
				}
				s = sb.toString();
			}
		}
		return s;
	} // getSerialNumber
	
	/**
	 * process received frame
	 * @param buf
	 * @param width
	 * @param height
	 * @param texWX
	 * @param texWY
	 */
	byte[] render(byte[] buf, int width, int height, int texWX, int texWY) {
		// A null table means the converter is missing or could not fill it; the input frame is
		// then returned as it came in.
		TempTable table = obtainTable(obtainDecoder(), width, height);
		if(table != null) {
			// Allocated once, from the texture size of the first call, and reused for every later
			// frame.
			if(magnifiedBuffer == null) {
				int bufSize = texWX * texWY * 2 * MAGNIFY_FACTOR;
				magnifiedBuffer = new byte[bufSize];
			}
			int err = FrameScaler.convertFrame(width, height, texWX, texWX, buf, magnifiedBuffer);
			if(err != 0) {
				UsbCameraManager.logInfo("invalid magnify");
				// A scaling error makes render return null instead of a frame.
				buf = null;
			} else {
				buf = magnifiedBuffer;
				// With no overlay enabled, the scaled buffer itself is returned and no bitmap is
				// touched.
				if(showHighest || showLowest || showCenter || showTimestamp) {
					android.graphics.Canvas drawCanvas = loadFrameOntoCanvas(magnifiedBuffer, texWX, texWY);
					drawExtremes(table, width, height, drawCanvas);
					drawTimestamp(drawCanvas);
					byte[] ary = copyBitmapBytes(texWX, texWY);
					// If no bitmap exists, copyBitmapBytes gives null and the scaled buffer is
					// returned without overlays.
					if (ary != null) buf = ary;
				}
			}
		}
		return buf;
	} // render
	private TempTable obtainTable(Converter decode, int width, int height) {
		TempTable table = null;
		if (decode != null) {
			if (cachedTable == null) {
				// Sized from the first call's width and height, then refilled in place on every
				// later call.
				cachedTable = new TempTable(width, height);
			}
			int ret = decode.setTempTable(cachedTable);
			// A nonzero result means no table, so render returns the input buffer unchanged.
			if (ret == 0) {
				table = cachedTable;
			}
		}
		return table;
	}
	private void drawExtremes(TempTable tempTable, int width, int height, Canvas drawCanvas) {
		if(tempTable != null && (showHighest || showLowest || showCenter) && drawCanvas != null) {
			final double TEMP_HIGH_THRESHOLD = 473.0;
			// The starting values make the first qualifying pixel win. If no pixel is below the
			// threshold, the coordinates stay -1 and drawTemperatureLabel draws nothing for that
			// marker.
			double high = 0.0;
			double low = 1000.0;
			int hw = -1, hh = -1, lw = -1, lh = -1;
			if(showHighest || showLowest) {
				for(int h = 0; h < height; h++) {
					for(int w = 0; w < width; w++) {
						final double temp = tempTable.getTemperature(w, h);
						// Pixels at or above the threshold are left out of both the highest and
						// the lowest search.
						if(temp < TEMP_HIGH_THRESHOLD) {
							// Strict comparisons keep the first pixel in row-major order when
							// several share the extreme value.
							if(showHighest && (high < temp)) {
								hw = w;
								hh = h;
								high = tempTable.getTemperature(hw, hh);
							}
							if(showLowest && (low > temp)) {
								lw = w;
								lh = h;
								low = tempTable.getTemperature(lw, lh);
							}
						}
					} // for w
				} // for h
			}
			if(showHighest) {
				drawTemperatureLabel(drawCanvas, width, height, MAGNIFY_FACTOR, hw, hh, high, highPaint);
			}
			if(showLowest) {
				drawTemperatureLabel(drawCanvas, width, height, MAGNIFY_FACTOR, lw, lh, low, lowPaint);
			}
			if(showCenter) {
				double temp = tempTable.getTemperature(crossX, crossY);
				drawTemperatureLabel(drawCanvas, width, height, MAGNIFY_FACTOR, crossX, crossY, temp, centerPaint);
			}
		}
	} // drawExtremes

	private byte[] copyBitmapBytes(int texWX, int texWY) {
		if (overlayBitmap == null) return null;
		// RGB_565 stores two bytes per pixel, so the texture needs texWX * texWY * 2 bytes.
		ByteBuffer dstBuf = ByteBuffer.allocate(texWX * texWY * 2);
		overlayBitmap.copyPixelsToBuffer(dstBuf);
		return dstBuf.array();
	} // copyBitmapBytes

	private Canvas loadFrameOntoCanvas(byte[] buf, int texWX, int texWY) {
		if(drawCanvas == null) {
			// The bitmap and canvas are built once, at the first frame's texture size. The source
			// buffer must hold at least two bytes per pixel of that size, or copyPixelsFromBuffer
			// throws.
			overlayBitmap = Bitmap.createBitmap(texWX, texWY, Bitmap.Config.RGB_565);
			drawCanvas = new Canvas(overlayBitmap);
		}
		ByteBuffer bytebuf = ByteBuffer.wrap(buf);
		overlayBitmap.copyPixelsFromBuffer(bytebuf);
		final Rect srcRect = new Rect(0, 0, texWX, texWY);
		final Rect dstRect = new Rect(0, 0, texWX, texWY);
		drawCanvas.drawBitmap(overlayBitmap, srcRect, dstRect, null);
		return drawCanvas;
	} // loadFrameOntoCanvas
	private void drawTimestamp(Canvas drawCanvas) {
		if(drawCanvas != null && showTimestamp) {
			final Date d = new Date();
			// Date and time both format the same Date, so the two lines always show one instant.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			drawCanvas.drawRoundRect(timestampRect, 8f, 8f, timestampBackgroundPaint);// background rectangle
			drawCanvas.drawText(dateFormat.format(d), 7f, lineHeight+5, timestampPaint);
			drawCanvas.drawText(timeFormat.format(d), 7f, lineHeight*2 + 5, timestampPaint);
		}
	} //drawTimestamp
	/**
	 * draw temperature label on the screen
	 * @param drawCanvas
	 * @param width
	 * @param height
	 * @param magnify
	 * @param pointX
	 * @param pointY
	 * @param temp
	 * @param pointPaint
	 */
	private void drawTemperatureLabel(Canvas drawCanvas, int width, int height, int magnify, int pointX, int pointY, double temp, Paint pointPaint) {
		// Negative coordinates are the not-found marker from drawExtremes, so nothing is drawn for
		// them.
		if(pointX >= 0 && pointY >= 0) {
			String vstr = null;
			// Temperatures are treated as kelvin. Values above the cutoff get a fixed overflow
			// text; values at or below zero, or an unknown unit, leave vstr null and draw nothing.
			if(temp > 473.13) {
				switch(temperatureUnit) {
					case UNIT_CELSIUS:
						vstr = ">200C";
						break;
					case UNIT_FAHRENHEIT:
						vstr = ">392F";
						break;
					case UNIT_KELVIN:
						vstr = ">473K";
						break;
				}
			} else if(temp > 0) {
				switch(temperatureUnit) {
					case UNIT_CELSIUS:
						// %3.0f rounds and pads to at least three characters. For example, 300 K
						// gives 26.85, shown as " 27°C".
						vstr = String.format("%3.0f", temp - 273.15) + "\u00B0C"; // \u00B0 = degree
						break;
					case UNIT_FAHRENHEIT:
						// For example, 300 K gives 26.85 * 1.8 + 32 = 80.33, shown as " 80F".
						vstr = String.format("%3.0f", (temp - 273.15) * 1.8 + 32.0) + "F";
						break;
					case UNIT_KELVIN:
						vstr = String.format("%3.0f", temp) + "K";
						break;
				}
			}
			if(vstr != null) {
				final int wx = pointX * magnify;
				final int wy = pointY * magnify;
				int bgl = wx - LABEL_BOX_SIZE/2;
				int bgr = wx + LABEL_BOX_SIZE/2;
				int bgt = wy - LABEL_BOX_SIZE/2;
				int bgb = wy + LABEL_BOX_SIZE/2;
				final int wd = width * magnify;
				final int ht = height * magnify;
				// reduce overflow
				if (bgl < 0) { bgr -= bgl; bgl = 0; }
				else		 if (wd < bgr) { bgl -= (bgr - wd); bgr = wd; }
				if (bgt < 0) { bgb -= bgt; bgt = 0; }
				else		 if (ht < bgb) { bgt -= (bgb - ht); bgb = ht; }

				android.graphics.RectF r = new android.graphics.RectF(bgl, bgt, bgr, bgb);
				drawCanvas.drawRoundRect(r, 10, 10, labelBackgroundPaint); // temperature label background rectangle

				float [] widths = new float[vstr.length()];
				int strWdSz = 0;// string width size
				textPaint.getTextWidths(vstr, widths);
				for(int i=0; i<vstr.length(); i++) {
					// Widths are summed in hundredths of a pixel and divided once, so fractions
					// are not dropped one character at a time.
					strWdSz += (int)(widths[i]*100);
				}
				strWdSz /= 100;
				int txtW = wx - strWdSz/2;	// string width position
				int strHtSz = (int) (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent); // string height size
				int txtH = wy - 4;			// string height position
				// The text is centered on the point, unless it would run past the right edge (then
				// it is right-aligned to the edge) or past the left edge (then it starts at 0).
				if (wx + strWdSz > wd) txtW = wd - strWdSz; else if (txtW < 0) txtW = 0;// prevent overflow of x-axis
				// The baseline normally sits 4 pixels above the point; if the text would leave the
				// top of the frame, it moves below the point by one text height.
				if (txtH - strHtSz < 0) txtH = wy + strHtSz;

				drawCanvas.drawText(vstr, txtW, txtH, textPaint);// temperature value string

				// Draws a 4-pixel square around the point, moving it in from the frame edges.
				int pl = wx - 2; if (pl <= 0) pl = 2; else if (wx + 2 > wd) pl = wx - 2 * 2;// prevent w overflow
				int pt = wy - 2; if (pt <= 0) pt = 2; else if (wy + 2 > ht) pt = ht - 2 * 2;// prevent h overflow
				int pr = pl+2*2;
				int pb = pt+2*2;
				final  android.graphics.Rect pointRect = new  android.graphics.Rect(pl, pt, pr, pb);
				drawCanvas.drawRect(pointRect, pointPaint);// temperature label small foot point
			} // if
		}
	} // drawTemperatureLabel
	long getDeviceHandle() {
		return deviceHandle;
	}
	long getDecodeProc() {
		return decodeProc;
	}
	int getMarkX() {
		return crossX;
	}
	/** The timestamp text as drawn on the frame: the date, then the time on a second line. */
	String getDateText() {
		// One Date instance feeds both formats, so the date and time lines cannot come from
		// different moments.
		final Date d = new Date();
		return new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(d) + "\n"
				+ new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(d);
	}
}
