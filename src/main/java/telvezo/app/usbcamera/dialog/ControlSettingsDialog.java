/*
 * CONTROLS pairs each UVC control with an optional auto control. findControl looks both up by
 * searching the camera's units for a supported control. The constructor pushes saved values to the
 * camera, auto first, and skips a manual value while its auto partner is on; bind builds one row
 * per settable control; refresh restores defaults in the same order. Pan/tilt is a single 64-bit
 * value holding two ints, so range checks, bars and labels split it with part. Write errors from a
 * row go to host.reportError.
 */
package telvezo.app.usbcamera.dialog;

import java.util.HashMap;
import java.util.Locale;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import telvezo.app.usbcamera.R;
import telvezo.app.usbcamera.UsbCameraHost;
import telvezo.usb.UsbException;
import telvezo.usb.UvcCallback;
import telvezo.usb.UvcCallback.CameraControl;
import telvezo.usb.UvcCallback.ProcessingControl;

/**
 * The camera-settings panel inside R.layout.camterm: one row per control the camera supports, with
 * a label, a SeekBar over the control's range and, where the control has an auto partner, an auto
 * CheckBox. Moving a bar sets the control on the camera. Created on each stream start, it applies
 * the saved settings to the camera.
 */
public class ControlSettingsDialog {

	/** Saved control values by control id. */
	public static class ControlSettings extends HashMap<UvcCallback.ControlId, Long> {
		private static final long serialVersionUID = 1L;
	}

	private static final String TAG = "ControlSettings";
	/**
	 * Long.MIN_VALUE marks no value, leaving every other long free for real control values.
	 */
	private static final long NO_VALUE = Long.MIN_VALUE;

	// Each control with its auto partner (null when it has none).
	private static final UvcCallback.ControlId[][] CONTROLS = {
		{ ProcessingControl.BRIGHTNESS, null },
		{ ProcessingControl.CONTRAST, null },
		{ ProcessingControl.HUE, ProcessingControl.HUE_AUTO },
		{ ProcessingControl.SATURATION, null },
		{ ProcessingControl.SHARPNESS, null },
		{ ProcessingControl.GAMMA, null },
		{ ProcessingControl.WHITE_BALANCE_TEMPERATURE, ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO },
		{ ProcessingControl.BACKLIGHT_COMPENSATION, null },
		{ ProcessingControl.GAIN, null },
		{ ProcessingControl.POWER_LINE_FREQUENCY, null },
		{ CameraControl.EXPOSURE_TIME_ABSOLUTE, CameraControl.AE_MODE },
		{ CameraControl.FOCUS_ABSOLUTE, CameraControl.FOCUS_AUTO },
		{ CameraControl.IRIS_ABSOLUTE, null },
		{ CameraControl.ZOOM_ABSOLUTE, null },
		{ CameraControl.PAN_TILT_ABSOLUTE, null },
		{ CameraControl.ROLL_ABSOLUTE, null },
	};

	// AE_MODE is a bitmap: 1 manual, 8 aperture priority (exposure time automatic).
	private static final long AE_MODE_MANUAL = 1;
	private static final long AE_MODE_AUTO = 8;

	private final UsbCameraHost host;

	/** Applies the saved values (those within the control's range) to the camera. */
	public ControlSettingsDialog(UsbCameraHost host, UvcCallback uvc, ControlSettings settings) {
		this.host = host;
		for (int i = 0; i < CONTROLS.length; i++) {
			try {
				UvcCallback.Control ctrl = findControl(uvc, CONTROLS[i][0]);
				UvcCallback.Control auto = findControl(uvc, CONTROLS[i][1]);
				boolean autoOn = false;
				// Missing settings, unsupported controls and out-of-range values are skipped
				// silently; a UsbException is only logged and affects just this pair.
				Long autoValue = settings.get(CONTROLS[i][1]);
				// The auto value goes first, because when it turns auto on, the manual value is
				// not written.
				if (auto != null && autoValue != null && inRange(auto, CONTROLS[i][1], autoValue)) {
					auto.setValue(autoValue);
					autoOn = isAutoValue(CONTROLS[i][1], autoValue);
				}
				Long value = settings.get(CONTROLS[i][0]);
				if (ctrl != null && !autoOn && value != null && inRange(ctrl, CONTROLS[i][0], value)) {
					ctrl.setValue(value);
				}
			} catch (UsbException e) {
				Log.w(TAG, "saved setting not applied: " + CONTROLS[i][0], e);
			}
		}
	}

	public static int getControlCount() {
		return CONTROLS.length;
	}

	public static UvcCallback.ControlId getControlId(int index) {
		return CONTROLS[index][0];
	}

	public static UvcCallback.ControlId getAutoControlId(int index) {
		return CONTROLS[index][1];
	}

	/** Packs pan and tilt into one value: pan in the low 32 bits, tilt in the high 32 bits. */
	public static long packPanTilt(int pan, int tilt) {
		// Tilt is shifted into the top half, and pan is masked so its sign bits do not spill into
		// the top half; e.g. pan -1 and tilt 2 give 0x00000002FFFFFFFF.
		return ((long) tilt << 32) | (pan & 0xffffffffL);
	}

	private static int unpackPan(long value) {
		// The cast keeps the low 32 bits and so restores the sign: 0xFFFFFFFF gives -1.
		return (int) value;
	}

	private static int unpackTilt(long value) {
		// The arithmetic shift keeps tilt's sign.
		return (int) (value >> 32);
	}

	/** The camera's current value of the control, or Long.MIN_VALUE when it has none. */
	public long getValue(UvcCallback uvc, UvcCallback.ControlId id) throws UsbException {
		UvcCallback.Control ctrl = findControl(uvc, id);
		return (ctrl != null) ? ctrl.getCurrent() : NO_VALUE;
	}

	/** Fills the panel's list (R.id.camterm_list in view) with a row per supported control. */
	public void bind(View view, UvcCallback uvc, boolean init) throws UsbException {
		LinearLayout list = (LinearLayout) view.findViewById(R.id.camterm_list);
		// Clearing first means a repeated bind does not duplicate rows.
		list.removeAllViews();
		for (int i = 0; i < CONTROLS.length; i++) {
			UvcCallback.Control ctrl = findControl(uvc, CONTROLS[i][0]);
			if (ctrl == null || !ctrl.isSettable()) {
				continue;
			}
			list.addView(createRow(view.getContext(), CONTROLS[i][0], ctrl,
					CONTROLS[i][1], findControl(uvc, CONTROLS[i][1])));
		}
	}

	/** Sets every control back to the camera's default, auto partners first. */
	public void refresh(UvcCallback uvc) throws UsbException {
		for (int i = 0; i < CONTROLS.length; i++) {
			UvcCallback.Control auto = findControl(uvc, CONTROLS[i][1]);
			// The auto partner's default goes first, so the manual default below is written only
			// when auto is off afterwards.
			if (auto != null && auto.isSettable()) {
				auto.setValue(auto.getDefault());
			}
			UvcCallback.Control ctrl = findControl(uvc, CONTROLS[i][0]);
			if (ctrl != null && ctrl.isSettable() && !isAutoOn(auto, CONTROLS[i][1])) {
				ctrl.setValue(ctrl.getDefault());
			}
		}
	}

	private View createRow(Context context, final UvcCallback.ControlId id,
			final UvcCallback.Control ctrl, final UvcCallback.ControlId autoId,
			final UvcCallback.Control auto) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		final String name = labelOf(id);
		final TextView label = new TextView(context);
		row.addView(label);
		// Pan/tilt gets two bars, pan then tilt; every other control gets one.
		final SeekBar[] bars;
		if (id == CameraControl.PAN_TILT_ABSOLUTE) {
			bars = new SeekBar[2];
		} else {
			bars = new SeekBar[1];
		}
		final long current = ctrl.getCurrent();
		label.setText(name + ": " + formatValue(id, current));
		for (int k = 0; k < bars.length; k++) {
			final int part = k;
			long min = part(id, ctrl.getMin(), part);
			long max = part(id, ctrl.getMax(), part);
			final long base = min;
			SeekBar bar = new SeekBar(context);
			// SeekBar starts at 0, so the bar spans max-min and progress is offset by base: a
			// range of -180..180 gives 360 steps, and progress 180 means 0.
			bar.setMax((int) Math.max(0, max - min));
			bar.setProgress((int) (part(id, current, part) - min));
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Ignores changes made by code, such as the setProgress during setup.
					if (!fromUser) {
						return;
					}
					long value = base + progress;
					if (id == CameraControl.PAN_TILT_ABSOLUTE) {
						// Only one half changes; the other is taken from the camera's current
						// value, so moving pan leaves tilt where it is.
						long cur = ctrl.getCurrent();
						value = (part == 0) ? packPanTilt((int) value, unpackTilt(cur))
								: packPanTilt(unpackPan(cur), (int) value);
					}
					try {
						ctrl.setValue(value);
					} catch (UsbException e) {
						host.reportError(e);
					}
					// The label shows what the camera reports after the write, which can differ
					// from the bar if the write failed.
					label.setText(name + ": " + formatValue(id, ctrl.getCurrent()));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			row.addView(bar);
			bars[k] = bar;
		}
		if (auto != null && auto.isSettable()) {
			CheckBox check = new CheckBox(context);
			check.setText(R.string.auto);
			boolean on = isAutoOn(auto, autoId);
			check.setChecked(on);
			setEnabled(bars, !on);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// For AE_MODE the box switches between the two bit values; other auto controls
					// are plain 1 or 0.
					long value;
					if (autoId == CameraControl.AE_MODE) {
						value = checked ? AE_MODE_AUTO : AE_MODE_MANUAL;
					} else {
						value = checked ? 1 : 0;
					}
					try {
						auto.setValue(value);
					} catch (UsbException e) {
						host.reportError(e);
					}
					// The bars follow the camera's state after the write rather than the box, so a
					// failed write leaves them matching the camera.
					setEnabled(bars, !isAutoOn(auto, autoId));
				}
			});
			row.addView(check);
		}
		return row;
	}

	private static void setEnabled(SeekBar[] bars, boolean enabled) {
		for (SeekBar bar : bars) {
			bar.setEnabled(enabled);
		}
	}

	/** The control that the camera's units hold under id, or null when it is missing or unsupported. */
	private static UvcCallback.Control findControl(UvcCallback uvc, UvcCallback.ControlId id) {
		if (uvc == null || id == null) {
			return null;
		}
		for (UvcCallback.Unit unit : uvc.getUnits()) {
			UvcCallback.Control ctrl = unit.getControl(id);
			// The first unit whose control is supported wins; a control that is present but
			// unsupported in one unit does not stop the search.
			if (ctrl != null && ctrl.isSupported()) {
				return ctrl;
			}
		}
		return null;
	}

	private static boolean isAutoValue(UvcCallback.ControlId autoId, long value) {
		// For AE_MODE any value with bit 2 or 8 counts as auto, e.g. 1 is manual while 2 or 8 is
		// auto; for other controls any nonzero value counts.
		return (autoId == CameraControl.AE_MODE) ? (value & (AE_MODE_AUTO | 2)) != 0 : value != 0;
	}

	private static boolean isAutoOn(UvcCallback.Control auto, UvcCallback.ControlId autoId) {
		return auto != null && isAutoValue(autoId, auto.getCurrent());
	}

	private static boolean inRange(UvcCallback.Control ctrl, UvcCallback.ControlId id, long value) {
		// For pan/tilt, each half must lie within the matching halves of min and max.
		for (int k = 0; k < ((id == CameraControl.PAN_TILT_ABSOLUTE) ? 2 : 1); k++) {
			long v = part(id, value, k);
			if (v < part(id, ctrl.getMin(), k) || v > part(id, ctrl.getMax(), k)) {
				return false;
			}
		}
		return true;
	}

	/** The pan (0) or tilt (1) part of a pan/tilt value; other controls have one part. */
	private static long part(UvcCallback.ControlId id, long value, int part) {
		if (id != CameraControl.PAN_TILT_ABSOLUTE) {
			return value;
		}
		return (part == 0) ? unpackPan(value) : unpackTilt(value);
	}

	private static String formatValue(UvcCallback.ControlId id, long value) {
		if (id == CameraControl.PAN_TILT_ABSOLUTE) {
			return unpackPan(value) + ", " + unpackTilt(value);
		}
		return Long.toString(value);
	}

	/** "WHITE_BALANCE_TEMPERATURE" gives "White balance temperature". */
	private static String labelOf(UvcCallback.ControlId id) {
		String s = id.toString().replace('_', ' ').toLowerCase(Locale.US);
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
