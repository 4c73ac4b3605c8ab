/*
 * On every start command it moves itself to the foreground with the notification UsbCameraManager
 * builds, under id 1, and it returns START_NOT_STICKY, so the system does not recreate it after
 * killing it. Binding returns null.
 */
package telvezo.app.usbcamera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that UsbCameraManager starts while it keeps a recording or a live stream going
 * without the activity; it shows the manager's recording notification until it is stopped.
 */
public class MainService extends Service {
	private static final int NOTIFICATION_ID = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, UsbCameraManager.getInstance().buildNotification());
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
