/*
 * Declares the callbacks a USB camera component uses to reach its host: context access, preview
 * sizing, incoming frames with their camera index, user messages and error reports, streaming
 * setup, connection and capture lifecycle events, and whether the host is finishing.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Message;

import telvezo.usb.UsbException;
import telvezo.usb.UvcCallback;

public interface UsbCameraHost {
	public Context getAppContext();

	public void setPreviewSize(int width, int height, int textureWidth, int textureHeight);
	public void postMessage(Message msg);
	public void onCameraFrameReceived(UvcCallback.FrameBuffer frame, int cameraIndex);
	public void showMessage(String msg, int duration);
	public void reportError(Throwable t);
	public void setStreaming(boolean reconfig) throws UsbException;
	public void onFrameReceived(byte[] data);
	
	public ContextWrapper getContextWrapper();
	public void onUsbConnected();
	public void onUsbDisconnected();
	public void startCapture();
	public void stopCapture();
	public void onPictureSaved();
	public void onDevicesReleased();
	public boolean isFinishing();
}
