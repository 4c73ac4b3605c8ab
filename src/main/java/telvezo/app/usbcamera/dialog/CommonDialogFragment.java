/*
 * Builds an AlertDialog from a Bundle of arguments and forwards its events to a DialogCallbacks
 * listener. Builder turns its setter values into that Bundle: only nonzero resource ids, the three
 * button flags, and a nested params Bundle that is handed back to the button and cancel callbacks.
 * onCreateDialog picks the listener: the target fragment first, then the activity, else a no-op.
 * onActivityCreated, onStart, onCancel and the click handlers all depend on it having run. With a
 * custom layout, the listener gets onDialogViewCreated during creation, then onDialogViewAttached,
 * then onDialogStart.
 */
package telvezo.app.usbcamera.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class CommonDialogFragment extends DialogFragment {

	public final static String KEY_VIEW_ID = "view_id";
	public final static String KEY_TITLE = "title";
	public final static String KEY_TITLE_STR = "titlestr";
	public final static String KEY_POSITIVE_BUTTON = "positiveButton";
	public final static String KEY_NEGATIVE_BUTTON = "negativeButton";
	public final static String KEY_NEUTRAL_BUTTON = "neutralButton";
	public final static String KEY_MESSAGE = "message";
	public final static String KEY_POSITIVE_BUTTON_ID = "positiveButtonId";
	public final static String KEY_NEGATIVE_BUTTON_ID = "negativeButtonId";
	public final static String KEY_NEUTRAL_BUTTON_ID = "neutralButtonId";
	private static final String KEY_PARAMS = "params";

	/**
	 * Set in onCreateDialog and never null after it; every callback goes through it.
	 */
	private DialogCallbacks listener;
	/**
	 * Nonzero only when a layout id was passed, and onActivityCreated reports dialogView only in
	 * that case.
	 */
	private int viewId = 0;
	private View dialogView;

	public CommonDialogFragment() {}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (viewId != 0) {
			listener.onDialogViewAttached(dialogView, viewId);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A target fragment that implements DialogCallbacks takes priority over the activity.
		if (getTargetFragment() != null && getTargetFragment() instanceof DialogCallbacks) {
			listener = (DialogCallbacks) getTargetFragment();
		} else if (getActivity() instanceof DialogCallbacks) {
			listener = (DialogCallbacks) getActivity();
		} else {
			listener = new DialogCallbacks() {
				@Override public void onDialogButtonClick(String tag, Bundle params, int which) {}
				@Override public void onDialogCancel(String tag, Bundle params) {}
				@Override public void onDialogViewCreated(View v, int viewId) {}
				@Override public void onDialogStart(Dialog dialog, Bundle params) {}
				@Override public void onDialogNeutralClick(String tag, Bundle params, int which) {}
				@Override public void onDialogViewAttached(View v, int viewId) {}
				
			};
		}
		
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The negative button is routed through onCancel, so the listener sees
				// onDialogCancel rather than a click with a which value.
				onCancel(dialog);
			}
		};
		
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the DialogInterface button constant; params is the nested Bundle, which
				// build always creates.
				listener.onDialogButtonClick(getTag(), getArguments().getBundle(KEY_PARAMS), which);
			}
		};
		
		DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onDialogNeutralClick(getTag(), getArguments().getBundle(KEY_PARAMS), which);
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Bundle args = getArguments();
		if (args.containsKey(KEY_VIEW_ID)) {
			LayoutInflater inflator = LayoutInflater.from(getActivity());
			viewId = args.getInt(KEY_VIEW_ID);
			View v = inflator.inflate(viewId, null);
			dialogView = v;
			builder.setView(v);
			// This runs before builder.create(), so the listener can fill in the inflated view
			// before the dialog exists.
			listener.onDialogViewCreated(v, viewId);
		}
		// A resource title wins over a string title; Builder only ever puts one of them.
		if (args.containsKey(KEY_TITLE)) {
			builder.setTitle(args.getInt(KEY_TITLE));
		} else if (args.containsKey(KEY_TITLE_STR)){
			builder.setTitle(args.getString(KEY_TITLE_STR));
		}
		// getBoolean is false when the key is absent, so arguments not made by Builder show no
		// buttons.
		if (args.getBoolean(KEY_NEGATIVE_BUTTON)) {
			String negativeBtnName = getButtonLabel(KEY_NEGATIVE_BUTTON_ID);
			// A blank or missing text id falls back to a fixed English label; the other two
			// buttons do the same.
			if (negativeBtnName == null || negativeBtnName.length() <= 0 ) {
				negativeBtnName = "Cancel";
			}
			builder.setNegativeButton(negativeBtnName, negativeListener);
		}
		if (args.getBoolean(KEY_POSITIVE_BUTTON)) {
			String positiveBtnName = getButtonLabel(KEY_POSITIVE_BUTTON_ID);
			if (positiveBtnName == null || positiveBtnName.length() <= 0) {
				positiveBtnName = "OK";
			}
			builder.setPositiveButton(positiveBtnName, positiveListener);
		}
		if (args.getBoolean(KEY_NEUTRAL_BUTTON)) {
			String neutralBtnName = getButtonLabel(KEY_NEUTRAL_BUTTON_ID);
			if (neutralBtnName == null || neutralBtnName.length() <= 0) {
				neutralBtnName = "close";
			}
			builder.setNeutralButton(neutralBtnName, neutralListener);
		}
		if (args.containsKey(KEY_MESSAGE)) {
			// The message is taken only as a string resource id.
			builder.setMessage(args.getInt(KEY_MESSAGE));
		}
		return builder.create();
	}

	private String getButtonLabel(String buttonId) {
		Bundle args = getArguments();
		if (args.containsKey(buttonId)) {
			int id = args.getInt(buttonId);
			// getString throws for an id that does not exist; build stores only nonzero ids.
			String str = getString(id);
			if (str != null && str.length() > 0) {
				return str;
			}
		}
		return null;
	}

	/**
	 * For layouts with their own buttons: reports a click with the caller's which value, then
	 * dismisses without a cancel event.
	 */
	public void dispatchButtonClick(int which) {
		listener.onDialogButtonClick(getTag(), getArguments().getBundle(KEY_PARAMS), which);
		dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener is told before the fragment's own cancel handling runs.
		listener.onDialogCancel(getTag(), getArguments().getBundle(KEY_PARAMS));
		super.onCancel(dialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Unlike the other callbacks, this passes the whole arguments Bundle, not the nested
		// params.
		listener.onDialogStart(getDialog(), getArguments());
	}

	/**
	 * Collects settings and turns them into the fragment's arguments; by default positive and
	 * negative buttons are shown and neutral is hidden, and reset restores these defaults.
	 */
	public static class Builder {
		private int viewId = 0;
		private Bundle params = null;
		private int titleRes = 0;
		private String titleStr = null;
		private boolean positiveButton = true;
		private boolean negativeButton = true;
		private boolean neutralButton = false;
		private int messageRes = 0;
		private int positiveButtonId = 0;
		private int negativeButtonId = 0;
		private int neutralButtonId = 0;

		public void reset() {
			viewId = 0;
			params = null;
			titleRes = 0;
			titleStr = null;
			messageRes = 0;
			positiveButton = true;
			negativeButton = true;
			neutralButton = false;
			positiveButtonId = 0;
			negativeButtonId = 0;
			neutralButtonId = 0;
		}

		public void setLayoutId(int displayViewId) {
			this.viewId = displayViewId;
		}

		public void setParams(Bundle params) {
			this.params = params;
		}

		public void setTitleId(int title) {
			this.titleRes = title;
		}
		
		public void setTitleStr(String titleStr) {
			this.titleStr = titleStr;
		}

		/** The directory dialog shows the folder being browsed as its title. */
		public void setDirectory(String dir) {
			setTitleStr(dir);
		}

		public void setPositiveButtonEnabled(boolean positiveButton) {
			this.positiveButton = positiveButton;
		}

		public void setNegativeButtonEnabled(boolean negativeButton) {
			this.negativeButton = negativeButton;
		}

		public void setNeutralButtonEnabled(boolean neutralButton) {
			this.neutralButton = neutralButton;
		}

		public void setMessageId(int message) {
			this.messageRes = message;
		}

		public void setPositiveTextId(int id) {
			this.positiveButtonId = id;
		}

		public void setNegativeTextId(int id) {
			this.negativeButtonId = id;
		}

		public void setNeutralTextId(int id) {
			this.neutralButtonId = id;
		}

		public CommonDialogFragment build() {
			CommonDialogFragment f = new CommonDialogFragment();
			Bundle args = new Bundle();
			// A null params becomes an empty Bundle, so callbacks always receive one; a Bundle
			// passed by the caller is written into directly.
			if(params == null) {
				params = new Bundle();
			}
			if (viewId != 0) {
				args.putInt(KEY_VIEW_ID, viewId);
				// The layout id is also copied into params, so button callbacks can tell which
				// layout was shown.
				params.putInt(KEY_VIEW_ID, viewId);
			}
			// Zero means "unset" for every resource id here, so id 0 is never passed on.
			if (titleRes != 0) {
				args.putInt(KEY_TITLE, titleRes);
			} else if (titleStr != null) {
				args.putString(KEY_TITLE_STR, titleStr);
			}
			if (messageRes != 0) {
				args.putInt(KEY_MESSAGE, messageRes);
			}
			if (positiveButtonId != 0) {
				args.putInt(KEY_POSITIVE_BUTTON_ID, positiveButtonId);
			}
			if (negativeButtonId != 0) {
				args.putInt(KEY_NEGATIVE_BUTTON_ID, negativeButtonId);
			}
			if (neutralButtonId != 0) {
				args.putInt(KEY_NEUTRAL_BUTTON_ID, neutralButtonId);
			}
			// The flags are always written, so the fragment's getBoolean reads the Builder's
			// values, defaults included.
			args.putBoolean(KEY_POSITIVE_BUTTON, positiveButton);
			args.putBoolean(KEY_NEGATIVE_BUTTON, negativeButton);
			args.putBoolean(KEY_NEUTRAL_BUTTON, neutralButton);
			args.putBundle(KEY_PARAMS, params);
			f.setArguments(args);
			return f;
		}

	}
}
