/*
 * Events CommonDialogFragment sends to its target fragment or activity; view events carry the
 * layout id, button and cancel events carry the tag and params.
 */
package telvezo.app.usbcamera.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

public interface DialogCallbacks {
	public void onDialogStart(Dialog dialog, Bundle params);
	public void onDialogViewCreated(View v, int viewId);
	public void onDialogViewAttached(View v, int viewId);
	public void onDialogButtonClick(String tag, Bundle params, int which);
	public void onDialogCancel(String tag, Bundle params);
	public void onDialogNeutralClick(String tag, Bundle params, int which);
}
