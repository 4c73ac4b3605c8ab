package telvezo.app.usbcamera;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Message;

import telvezo.usb.UsbException;
import telvezo.usb.UvcCallback;

/**
 * Callbacks the USB camera code uses to reach its host for preview setup, state, messages, errors
 * and lifecycle events.
 */
public interface UsbCameraHost {
	public Context getContext();

	public void setPreviewSize(int width, int height, int frameRate, int pixelFormat);
	public void postMessage(Message msg);
	public void notifyUsbState(UvcCallback.State state, int resultCode);
	public void showMessage(String msg, int duration);
	public void reportError(Throwable t);
	public void setStreaming(boolean start) throws UsbException;
	public void onFrameReceived(byte[] data);
	
	public ContextWrapper getContextWrapper();
	public void onConnected();
	public void onDisconnected();
	public void onPreviewStarted();
	public void onPreviewStopped();
	public void onRecordingStarted();
	public void onRecordingStopped();
	public boolean isFinishing();
}
