/*
 * Shows and controls a USB camera's live picture. A shared UsbCameraManager singleton (controller)
 * does the device work and calls back into this activity through the UsbCameraHost methods. The
 * activity owns the GL view, the overlay, the options menu and all settings dialogs. Frames reach
 * the screen either directly in onFrameReceived/onCameraFrameReceived or, in delayed (background)
 * mode, through the capture queue that RenderThread drains after holding each frame for the delay.
 * Worker threads post MSG_* codes to uiHandler, and handleMessage acts on them on the main thread.
 * Lifecycle order matters: onStart builds the views and uiHandler, onPause dismisses every dialog
 * and sets activityPaused, and only after that do onStop and onDestroy tear state down.
 */
package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import telvezo.app.usbcamera.db.LoginDatabase;
import telvezo.app.usbcamera.dialog.CommonDialogFragment;
import telvezo.app.usbcamera.dialog.DialogCallbacks;
import telvezo.app.usbcamera.util.BillingHelper;
import telvezo.app.usbcamera.util.BillingResult;
import telvezo.app.usbcamera.util.Inventory;
import telvezo.app.usbcamera.util.PayloadUtil;
import telvezo.app.usbcamera.util.Purchase;
import telvezo.owlift.OwliftInfo;
import telvezo.usb.ErrorCode;
import telvezo.usb.UsbException;
import telvezo.usb.UsbUtil;
import telvezo.usb.UvcCallback;
import telvezo.usb.VideoEncoder;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * appRunning and activityPaused are static, so a new instance can see the previous one's state and
 * wait for its teardown in onCreate. Menu visibility is recomputed from controller flags and
 * frameReady each time the menu is prepared or refreshMenuState runs.
 */
public class MainActivity extends Activity implements Handler.Callback,
		ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener,
		View.OnTouchListener, UsbCameraHost, DialogCallbacks {
	
	/**
	 * Drains the controller's capture queue in delayed (background) mode. Each frame is decoded if
	 * it is MJPEG, held until its timestamp plus getDelaySec() seconds has passed, and then drawn.
	 * startCapture starts it when the controller is in background mode, and the interrupt in
	 * stopCapture ends it.
	 */
	class RenderThread extends Thread {
		@Override
		public void run() {
			// The format is read once here for the frame size. A null format ends the thread at
			// once without drawing or clearing the view.
			UvcCallback.Format frameFormat =
					controller.getFormat();
			if (frameFormat == null) {
				return;
			}
			int fmtWidth = frameFormat.getWidth();
			int fmtHeight = frameFormat.getHeight();
			int glWidth = glView.getTextureWidth();
			int glHeight = glView.getTextureHeight();
			// Each buffer holds two bytes per texel of the GL texture, so a 640x480 texture gives
			// 614400 bytes. Decoded frames are written at the texture width, not at the frame
			// width.
			byte frameBuf[] = new byte[glWidth * glHeight * 2];
			byte frameBuf2[] = new byte[glWidth * glHeight * 2];
			// Up to three frames in a row may be dropped when they arrive less than 50 ms after
			// the last drawn frame; the check follows the delay wait below.
			int preRenderCounter = 3;
			try {
				// Starting at 0 makes the first frame count as well spaced, so it is always drawn.
				long lastRenderTime = 0;
				byte rgbFrame[] = frameBuf;
				// The loop ends when capture stops, the queue is dropped, the controller reports a
				// change in progress, or the thread is interrupted.
				while (controller.isCapturing()
						&& controller.getCaptureQueue() != null) {
					FrameQueue.Frame sourceFrame =
							controller.getCaptureQueue().pollFrame();
					// With an empty queue the thread polls again after 10 ms instead of blocking.
					if (sourceFrame == null) {
						Thread.sleep(10);
						continue;
					}
					try {
						// The format is read again for each frame so that a payload switch is
						// seen. MJPEG is decoded into the current buffer with the flip settings
						// applied. Other payloads are drawn from the queued bytes as they are.
						if (controller.getFormat().getPayloadType() == UvcCallback.PayloadType.MJPEG) {
							UsbUtil.transformImage(fmtWidth, fmtHeight,
									sourceFrame.getSize(), sourceFrame.getData(),
									glWidth, controller.isFlipLR(), controller.isFlipUD(),
									rgbFrame, null);
						} else {
							rgbFrame = sourceFrame.getData();
						}
					} catch (UsbException e) {
						// A single corrupt JPEG only skips that frame. Any other USB error is
						// rethrown, caught by the Throwable handler below, and shown through
						// reportError.
						if (e.getErrorCode() != ErrorCode.INVALID_JPEG_FORMAT) {
							throw e;
						}
						continue;
					}
					long currentTime;
					// Holds the frame until it is delaySec old. With a delay of 3 and a frame
					// stamped at T, the frame is drawn at T+3000 ms or up to about 10 ms later.
					while (true) {
						currentTime = System.currentTimeMillis();
						long deadline = sourceFrame.getTimestamp() +
								(controller.getDelaySec() * 1000);
						if (currentTime >= deadline) {
							break;
						}
						Thread.sleep(10);
					}
					// Trace with frames every 20 ms after a draw at 0: the 20 ms frame drops
					// (counter 2), the 40 ms frame drops (counter 1), and the 60 ms frame is 60 ms
					// after the last draw, so it is drawn and the counter goes back to 3. Once the
					// counter reaches 0, the next frame is drawn however close it is.
					if (preRenderCounter > 0
							&& currentTime - lastRenderTime < 50) {
						preRenderCounter--;
						continue;
					}
					if (preRenderCounter < 3) {
						preRenderCounter = 3;
					}
					lastRenderTime = currentTime;
					// The counters are ticked before the isChanging check, so a frame that ends
					// the loop is still counted.
					controller.getFrameRateCounter().tick();
					controller.incrementFrameCount();
					// Stops before drawing while a format, mode or camera change is running.
					// startCapture makes a fresh thread for the next capture.
					if (controller.isChanging()) {
						break;
					}
					// The next MJPEG decode goes into the other buffer, not the one just handed to
					// drawFrame. For other payloads rgbFrame points at queue data, which is
					// neither buffer, so the swap below sets it back to frameBuf.
					glView.drawFrame(rgbFrame);
					Thread.sleep(10);
					// Alternate between the two buffers.
					if (rgbFrame == frameBuf) {
						rgbFrame = frameBuf2;
					} else {
						rgbFrame = frameBuf;
					}
				}
			} catch (InterruptedException e) {
				// stopCapture interrupts the thread: a normal end.
			} catch (Throwable e) {
				// Errors end the thread and are shown in the alert dialog. The view is still
				// cleared below.
				reportError(e);
			}
			// Reached on every exit of the loop, including after an error, so the view is cleared
			// unless cleanupAfterStop has already dropped it.
			GLView view = glView;
			if (view != null) {
				view.drawFrame(null);
			}
		}
	}

	/**
	 * Runs startStreaming on its own thread, so a format change picked in the menu does not call
	 * controller.startCapture on the main thread.
	 */
	private class StartStreamTask implements Runnable {
		StartStreamTask() {
		}

		@Override
		public void run() {
			startStreaming();
		}
	}

	/**
	 * Multiplies the logo offsets in showShutterLogo and the overlay text origin. It stays 1 in
	 * this code.
	 */
	private int logoScale = 1;
	/**
	 * Base shift in pixels past the screen centre for the logo. It is doubled on screens wider
	 * than 2500 px.
	 */
	private static int LOGO_OFFSET_PX = 50;
	
	private GLView glView;
	/**
	 * Shared by the change paths (delay toggle, dual screen, camera switch, format restart).
	 * startCapture, setStreaming or onPause dismisses it.
	 */
	private ProgressDialog progressDialog = null;
	private FrameLayout rootLayout;
	/**
	 * Exists only while delayed mode captures. stopCapture interrupts it and clears the field.
	 */
	private Thread renderThread;
	/**
	 * Set by markFrameReady on the first drawn frame. It is cleared on stop, device release and
	 * USB disconnect. Most menu items stay hidden while it is false.
	 */
	private boolean frameReady;
	private ImageView logoLeft;
	private ImageView logoRight;
	/**
	 * When true, the next drawn frame calls showShutterLogo once and clears the flag.
	 */
	private boolean logoPending = false;
	/**
	 * Created only in tutorial builds. Fling and tap gestures drive it.
	 */
	private TransparentMenu transparentMenu = null;
	/**
	 * Action items cached from the menu so refreshMenuState can update them between menu
	 * preparations. They are null until onCreateOptionsMenu runs.
	 */
	private MenuItem videoMenuItem = null;
	private MenuItem pictureMenuItem = null;
	private MenuItem otherSettingsMenuItem = null;
	private MenuItem owliftSettingsMenuItem = null;
	
	/**
	 * Dialog fields double as markers that a dialog is open. Callbacks act only when the matching
	 * field is non-null, and onPause dismisses and nulls them all.
	 */
	private CommonDialogFragment otherSettingsDialog = null;
	private CommonDialogFragment owliftDialog;
	
	/**
	 * Set in onPrepareOptionsMenu, so onOptionsMenuClosed refreshes the action items only after a
	 * menu was actually prepared.
	 */
	private boolean menuOpened = false;
	
	/**
	 * Built in onCreate and fed from onTouch or handleViewTouch. It stays null if
	 * controller.attach throws.
	 */
	private ScaleGestureDetector scaleDetector;
	/**
	 * Time the last pinch ended. onClick ignores taps within 1000 ms of it, so a pinch does not
	 * also trigger a one-push.
	 */
	private long lastScaleEndTime = 0;
	/**
	 * True between onScaleBegin and onScaleEnd.
	 */
	private boolean scaling = false;
	/**
	 * Created only in tutorial builds.
	 */
	private GestureDetector gestureDetector;
	
	/**
	 * Process-wide singleton. attach and detach bind this activity as its host.
	 */
	private UsbCameraManager controller = UsbCameraManager.getInstance();
	
	/**
	 * Always true here. It turns the overlay view and its refresh thread on.
	 */
	private boolean overlayEnabled = true;
	/**
	 * Created on the main thread while the activity is built. OverlayThread posts through it to
	 * run overlayView.invalidate on that thread.
	 */
	private Handler overlayHandler = new Handler();
	/**
	 * Main-thread handler that routes to handleMessage. It is null before onStart and after
	 * onStop. Every sender checks for null, so messages sent in those windows are dropped.
	 */
	private Handler uiHandler;
	private OverlayView overlayView;
	/**
	 * Started once per stream in setStreaming and stopped through its flag in cleanupAfterStop.
	 */
	private OverlayThread overlayThread;
	
	/**
	 * Intent extras that start the screen in picture mode: a true flag with a file name and a
	 * directory. onPictureSaved then finishes the activity after one picture.
	 */
	private static final String EXTRA_TAKEPICTURE_FINISH =
			"TAKEPICTURE_FINISH";
	private static final String EXTRA_PICTURE_FILE_NAME =
			"PICTURE_FILE_NAME";
	private static final String EXTRA_PICTURE_FILE_DIR =
			"PICTURE_FILE_DIR";
	
	/**
	 * String id to show as a toast in onPause. It is set from an MSG_FINISH message's arg1 in
	 * postMessage, or by the trial timeout in OverlayView.
	 */
	private int pendingErrorStringId = 0;
	private MessageDialogFragment messageDialog = null;
	/**
	 * Message codes for uiHandler. handleMessage is the only consumer, and arg1/arg2 mean
	 * different things for each code.
	 */
	static final int MSG_FINISH = 1;
	static final int MSG_REFRESH_MENU = 2;
	static final int MSG_SHOW_TOAST = 3;
	static final int MSG_PLAY_SOUND = 4;
	static final int MSG_STOP_RECORDING = 5;
	private static final boolean DEBUG_FLAG =
			false;
	private CommonDialogFragment cameraSettingsDialog = null;
	/**
	 * Package name compared in MessageDialogFragment to choose the dialog title.
	 */
	static final String BIGC_PACKAGE =
			"telvezo.bigc.usbcamera";
	
	private CommonDialogFragment loginDialog = null;
	/**
	 * Static so they outlive an instance. appRunning makes a new instance's onCreate wait for the
	 * old one. activityPaused gates the teardown in cleanupAfterStop and cleanupAfterDestroy.
	 */
	private static boolean appRunning = false;
	private static boolean activityPaused = false;
	/**
	 * Failed logins since the last stop. handleLoginFailure stops showing the dialog again once
	 * this exceeds 2.
	 */
	private int loginAttempts = 0;
	/**
	 * Length of trial mode in seconds. OverlayView measures it from
	 * controller.getFirstStartTime().
	 */
	private static final int TRIAL_TIMEOUT_SECONDS = 60;
	/**
	 * Receives the login name and password only when the save box is ticked at a successful login.
	 */
	private LoginDatabase credentialStore = new LoginDatabase(this);
	private boolean loginRequired = true;
	private CommonDialogFragment volumeDialog = null;
	private CommonDialogFragment recordDialog = null;
	private CommonDialogFragment directoryDialog = null;
	/**
	 * Directory being browsed in the directory dialogs. It is written back to the controller only
	 * when the record dialog is saved.
	 */
	private String recordDirectory = null;
	private CommonDialogFragment newDirDialog = null;
	/**
	 * Always true here. It gates caching of the delay menu item and the other-settings items.
	 */
	private boolean delayMenuAvailable = true;
	private MenuItem delayMenuItem = null;
	private static final int LONG_PRESS_MS = 250;
	private static final int MAX_FRAME_COUNT = 60;
	private TutorialSurfaceView tutorialView = null;
	/**
	 * Set in setStreaming and cleared on stop and on MSG_FINISH. It gates the camera settings
	 * dialog, flipping, the format items and the system-bar listener.
	 */
	private boolean streamStarted = false;
	/**
	 * Time of the last accepted onPrepareOptionsMenu call. It is 0 until the first call.
	 */
	private long lastMenuPrepareTime = 0;
	
	private static final String EXTRA_TOAST_PARAMETER = "TOAST_PARAMETER_1";
	/**
	 * Means "no string id" in toast messages and "no format item" in menu ids. Android resource
	 * ids are never 0, so it cannot clash with one.
	 */
	private static final int NO_VALUE = 0;

	/**
	 * Model and hardware names checked in applyScreenState against the minimum API level.
	 */
	private static final String NEXUS7_MODEL = "Nexus 7";
	private static final String FLO_HARDWARE = "flo";
	private static final String DEB_HARDWARE = "deb";

	private static final int MODE_NONE = 0;
	private static final int MODE_SINGLE = 1;
	private static final int MODE_DUAL = 2;
	
	private static final int LAYOUT_NONE = 0;
	private static final int LAYOUT_LEFT = 1;
	private static final int LAYOUT_RIGHT = 2;
	
	/**
	 * Pixel thresholds for onFling. A swipe counts as horizontal when it moves more than 50 px
	 * sideways and less than 200 px vertically; a vertical swipe is the reverse.
	 */
	private static final int FLING_HORIZONTAL_MAX_PX = 200;
	private static final int FLING_HORIZONTAL_MIN_PX = 50;
	private static final int FLING_VERTICAL_MAX_PX = 200;
	private static final int FLING_VERTICAL_MIN_PX = 50;
	
	/**
	 * Created in onCreate and disposed in onDestroy. The billing listeners check it for null so
	 * late results are ignored.
	 */
	private BillingHelper billingHelper;
	/**
	 * Bundle keys read by MessageDialogFragment.
	 */
	private static final String KEY_DIALOG_ID = "DIALOG_ID_KEY";
	private static final String KEY_DIALOG_MSG = "DIALOG_MSG_KEY";
	/**
	 * Only the first press of the hardware menu key invalidates the options menu.
	 */
	private boolean firstMenuKey = true;
	
	/**
	 * Credentials of the last successful login, kept until cleanupAfterDestroy.
	 */
	private String loginId;
	private String loginPassword;
	
	/**
	 * Build switches. Both return false, so owlift-only and tutorial-only branches are skipped in
	 * this build.
	 */
	static boolean isOwliftBuild() {
		return false;
	}

	static boolean isTutorialBuild() {
		return false;
	}

	private static ViewGroup.LayoutParams createMatchParentParams() {
		return new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		UsbCameraManager.logInfo("onCreate");
    	super.onCreate(savedInstanceState);
    	// retry counts 10 ms sleeps. After 300 of them (about 3 s) the loop stops waiting and runs
    	// the teardown itself. That teardown does something only if the old instance had reached
    	// onPause.
    	int retry = 0;
    	// Wait for a previous instance to finish, then force its cleanup.
    	while (appRunning) {
    		retry++;
    		if (retry <= 300) {
    			try {
    				Thread.sleep(10);
    			} catch (Exception e) {
    			}
    			continue;
    		}
    		cleanupAfterStop();
    		cleanupAfterDestroy();
    		break;
    	}
		appRunning = true;
		// The initial title has no delay suffix.
		updateTitleFor(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (!isOwliftBuild()) {
			Intent intent = getIntent();
			// Picture mode is set only when the launching intent carries the flag. Without the
			// extra, the controller keeps whatever mode it already has.
			if (intent != null && intent.hasExtra(EXTRA_TAKEPICTURE_FINISH)) {
				boolean pictureMode = intent.getBooleanExtra(
						EXTRA_TAKEPICTURE_FINISH, false);
				controller.setPictureMode(pictureMode);
				if (pictureMode) {
					String fileName =
							intent.getStringExtra(EXTRA_PICTURE_FILE_NAME);
					controller.setPictureFile(fileName);
					String fileDir = 
							intent.getStringExtra(EXTRA_PICTURE_FILE_DIR);
					controller.setPictureDir(fileDir);
				}
			}
		}
		try {
			// attach binds this activity as the controller's host. A failure here is shown in the
			// alert dialog and creation continues.
			controller.attach(this);
			scaleDetector = new ScaleGestureDetector(this, this);
			if (isTutorialBuild()) {
				gestureDetector = new GestureDetector(this, gestureListener);
			}
		} catch (Exception e) {
			reportError(e);
		}
		// The inventory answer decides between the regular user and trial mode.
		billingHelper = new BillingHelper(this);
		// The answer arrives later in inventoryListener. menu_billing_regular is shown only once
		// isCheckPurchase() is true, which a successful query sets.
		billingHelper.queryInventoryAsync(inventoryListener);
	}

	private MediaPlayer shutterPlayer;
	
    @Override
    protected void onStart() {
		// The shutter player is created on each start and released in cleanupAfterStop.
		shutterPlayer = MediaPlayer.create(this,
				R.raw.camera_click);
		shutterPlayer.setVolume(1.0f, 1.0f);
		
		// Runs before the views exist. It touches only the cached menu items and the transparent
		// menu, each skipped while null.
		refreshMenuState();
		
		UsbCameraManager.logInfo("onStart");
    	boolean firstStart = controller.isFirstStart();
    	// uiHandler is created here. markFrameReady on a frame thread may briefly wait for it.
    	uiHandler = new Handler(this);
    	
    	glView = new GLView(getApplicationContext());
    	// The GL view is set up for two camera textures, but only one is used until
    	// updateValidTextureLength enables the second for stereo mode.
    	glView.setNumCams(2);
    	glView.setValidTextureLength(1);
		// In tutorial builds, a first start leaves clicks to the tutorial overlay until it has run
		// through.
		if (!isTutorialBuild() || !firstStart) {
			glView.setOnClickListener(this);
		}
		glView.setOnTouchListener(this);

		rootLayout = new FrameLayout(getApplicationContext());
		setContentView(rootLayout);
		if (isTutorialBuild()) {
			if (firstStart) {
				tutorialView = new TutorialSurfaceView(this);
				tutorialView.setLayoutParams(createMatchParentParams());
				tutorialView.setAlpha(192.0f);
				tutorialView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						tutorialView.drawTutorial();
						if (tutorialView.isFinished()) {
							// Once the tutorial reports it is finished, it is removed from the
							// layout.
							rootLayout.removeView(tutorialView);
							glView.setOnClickListener(this);
						}
					}
				});
				rootLayout.addView(tutorialView);
			}
			transparentMenu = new TransparentMenu(this, controller);
			rootLayout.addView(transparentMenu);
		}	
		rootLayout.addView(glView);
		// The overlay is a separate content view spanning the whole window, above the root layout.
		if (overlayEnabled) {
			overlayView = new OverlayView(getApplicationContext());
			addContentView(overlayView, createMatchParentParams());
		}
		
		loginRequired = false;
		if (loginRequired) {
			showLoginDialog();
		} else {
			// applyScreenState resumes the controller, which starts the camera work.
			applyScreenState();
		}
		super.onStart();
    }
    
    @Override
    protected void onRestart() {
		UsbCameraManager.logInfo("onRestart");
    	controller.onPause();
    	super.onRestart();
    }
    
    @Override
    protected void onResume() {
		UsbCameraManager.logInfo("onResume");
    	controller.onResume();
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	controller.waitForStart();
    	// A pending error id is shown now, while uiHandler still exists (only cleanupAfterStop
    	// clears it). The id is then reset so it is shown once.
    	if (pendingErrorStringId != 0) {
    		showToastId(pendingErrorStringId, 0);
			pendingErrorStringId = 0;
    	}
		// Every dialog is dismissed and its field nulled, so callbacks that require a non-null
		// field ignore late events from a dismissed dialog.
		dismissDialog(messageDialog);
		messageDialog = null;
		dismissDialog(loginDialog);
		loginDialog = null;
		dismissDialog(cameraSettingsDialog);
		cameraSettingsDialog = null;
		dismissDialog(volumeDialog);
		volumeDialog = null;
		dismissDialog(newDirDialog);
		newDirDialog = null;
		dismissDialog(directoryDialog);
		directoryDialog = null;
		dismissDialog(recordDialog);
		recordDialog = null;
		dismissDialog(otherSettingsDialog);
		otherSettingsDialog = null;
		dismissDialog(owliftDialog);
		owliftDialog = null;
		// The progress dialog is a plain dialog rather than a fragment, so it is dismissed
		// directly.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		UsbCameraManager.logInfo("onPause");
    	super.onPause();
		// Set after super.onPause. It is what lets cleanupAfterStop and cleanupAfterDestroy run.
		activityPaused = true;
    }
    
	@Override
	protected void onStop() {
		UsbCameraManager.logInfo("onStop");
		super.onStop();
		cleanupAfterStop();
	}
    
	/**
	 * Tears down per-start state: detaches from the controller, stops the overlay thread, and
	 * drops the views and uiHandler. It runs only after onPause. The next instance's onCreate may
	 * call it too, when the old instance has not stopped within about 3 s.
	 */
	private void cleanupAfterStop() {
		if (activityPaused) {
			// If delayed mode is on, the delay item gets its start icon back. The title is rebuilt
			// with the negation of isBackground(), which is false here, so the delay suffix is
			// dropped.
			if (controller.isBackground()) {
				delayMenuItem.setIcon(getResources().
						getDrawable(R.drawable.ic_menu_delay_start));
				refreshMenuState();
				updateTitleDelay(!controller.isBackground());
			}
			// After detach, the controller no longer calls back into this activity.
			controller.detach();
			releaseShutterPlayer();
			if (overlayEnabled && overlayThread != null) {
				// The overlay thread sees the volatile flag within about a second and exits.
				overlayThread.stopRequested = true;
				overlayThread = null;
			}
			// The next start gets a fresh set of login attempts.
			loginAttempts = 0;
			controller.setPictureFile(null);
			controller.resetPictureDir();
			controller.setPictureMode(false);
			frameReady = false;
			// Cleared so messages from worker threads are dropped until onStart makes a new
			// handler.
			uiHandler = null;
			streamStarted = false;
			if (rootLayout != null) {
				rootLayout.removeAllViews();
			}
			// RenderThread's final clear and the frame callbacks check glView for null, so they do
			// nothing after this.
			glView = null;
			transparentMenu = null;
		}
	}
	
    @Override
    protected void onDestroy() {
    	UsbCameraManager.logInfo("onDestroy");
		cleanupAfterDestroy();
		super.onDestroy();
		// The billing helper is disposed after super.onDestroy. The listeners then see null and
		// ignore late answers.
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
    }
    
	/**
	 * Resets process-wide state once the activity has been paused: clears the credentials and
	 * clears appRunning, so a waiting onCreate of a new instance can go on.
	 */
	private void cleanupAfterDestroy() {
		if (activityPaused) {
	    	controller.shutdownIfIdle();
			loginId = null;
			loginPassword = null;
			appRunning = false;
			activityPaused = false;
		}
	}

    /**
     * Runs on the main thread for every message sent through uiHandler and always reports the
     * message as handled.
     */
    @Override
	public boolean handleMessage(Message msg) {
		UsbCameraManager.logInfo("hanldeMessage " + msg.what);
		switch (msg.what) {
		// Finish request from the controller. The toast for a pending error id comes later, in
		// onPause.
		case MSG_FINISH:
			streamStarted = false;
			finish();
			break;
		case MSG_REFRESH_MENU:
			refreshMenuState();
			break;
		// Three forms. A string id in arg1 with a bundle parameter gives a formatted string. arg1
		// NO_VALUE with a parameter shows the parameter as is (from showMessage). No bundle gives
		// the plain string arg1. arg2 is the Toast duration, 0 being Toast.LENGTH_SHORT.
		case MSG_SHOW_TOAST:
			String message = null;
			Bundle data = msg.getData();
			if (data != null) {
				String param = data.getString(EXTRA_TOAST_PARAMETER);
				if (param != null && msg.arg1 != NO_VALUE) {
					message = getString(msg.arg1, param);
				} else {
					message = param;
				}
			}
			if (message == null) {
				message = getString(msg.arg1);
			}
			showToastText(message, msg.arg2);
			break;
		case MSG_PLAY_SOUND:
			playShutterSound();
			break;
		case MSG_STOP_RECORDING:
			// arg1 is the toast string id. A value of 0 stops recording without a toast.
			stopRecordingWithMessage(msg.arg1);
			break;
		}
		return true;
	}

	/**
	 * Dismisses the fragment's inner dialog only if it is showing. Null fragments and fragments
	 * whose dialog was never created are ignored.
	 */
	private void dismissDialog(DialogFragment dialog) {
		if (dialog != null) {
			Dialog innerDialog = dialog.getDialog();
			if (innerDialog != null && innerDialog.isShowing()) {
				innerDialog.dismiss();
			}
		}
	}

	/**
	 * Checks the device, then resumes the controller and applies the saved fullscreen state to the
	 * window, GL view and transparent menu. It runs from onStart or after a successful login.
	 */
	private void applyScreenState() {
		// Nexus 7 devices require API level 19 or higher.
		if (NEXUS7_MODEL.equals(Build.MODEL)
				&& (DEB_HARDWARE.equals(Build.HARDWARE) ||
					FLO_HARDWARE.equals(Build.HARDWARE))) {
			UsbCameraManager.logInfo("sdk " + Build.VERSION.SDK_INT);
			// On a matching device below API level 19, only the alert is shown. The controller is
			// never resumed, so no capture starts.
			if (Build.VERSION.SDK_INT < 19) {
				showAlertMessage(getString(
						R.string.unsupported_version));
				return;
			}
		}
		controller.resume(this);
		noOpHook();
		if (controller.isMenuHidden()) {
			enterFullscreen();
			UsbCameraManager.logInfo("hide");
		} else {
			exitFullscreen();
			UsbCameraManager.logInfo("not hide");
		}
		// The GL view layout follows the same flag as the window.
		glView.setFullScreen(controller.isMenuHidden());
		updateValidTextureLength();
		if (isTutorialBuild()) {
			transparentMenu.setFullscreen(controller.isMenuHidden());
			transparentMenu.setMenuType(controller.getFullscreenMenuType());
		}
	}
	
	/**
	 * Hides the system bars and the action bar.
	 */
	private void enterFullscreen() {
		View decorView = getWindow().getDecorView();
		// Tutorial builds keep the navigation bar visible.
		if (!isTutorialBuild()) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();
		// When the system bars come back (visibility 0, for example after a swipe) while a stream
		// runs, fullscreen is left, so the menu state matches the visible bars.
		decorView.setOnSystemUiVisibilityChangeListener
				(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (visibility == 0 && streamStarted) {
					setFullscreen(false);
				}
			}
		});
	}
	
	/**
	 * Brings back the action bar and clears the window's fullscreen flag. The controller's
	 * hidden-menu flag is left to the caller.
	 */
	private void exitFullscreen() {
		getActionBar().show();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void updateTitleFor(Context context) {
		updateTitle(context, false);
	}
	
	private void updateTitleDelay(boolean added) {
		updateTitle(null, added);
	}
	
	/**
	 * Builds the title from controller.getTitleId(context). When delay is true it appends a space,
	 * the delay label, a space, the seconds and the seconds unit; with 5 s it ends in
	 * "<delay_title> 5<second>".
	 */
	private void updateTitle(Context context, boolean delay) {
		StringBuffer nameBuf = new StringBuffer();
		// The delay variant passes a null context to getTitleId.
		int resId = controller.getTitleId(context);
		nameBuf.append(getString(resId));
		if (delay) {
			nameBuf.append(" ");
			nameBuf.append(getString(R.string.delay_title));
			nameBuf.append(" " + controller.getDelaySec());
			nameBuf.append(getString(R.string.second));
		}
		setTitle(nameBuf.subSequence(0, nameBuf.length()));
    }
	
	private void noOpHook() {
	}

	/**
	 * Duration 0 is Toast.LENGTH_SHORT. The string has no format argument.
	 */
	private void showToastId(int stringId, int length) {
		showToastId(stringId, length, null);
	}

	/**
	 * Queues the toast through uiHandler so it can be called from any thread. It does nothing once
	 * uiHandler is null. formatArg, when given, fills the string's format argument.
	 */
	private void showToastId(int stringId, int length, String formatArg) {
		if (uiHandler != null) {
			Message message = Message.obtain();
			message.what = MSG_SHOW_TOAST;
			message.arg1 = stringId;
			message.arg2 = length;
			if (formatArg != null) {
				Bundle bundle = new Bundle();
				bundle.putString(EXTRA_TOAST_PARAMETER, formatArg);
				message.setData(bundle);
			}
			uiHandler.sendMessage(message);
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	videoMenuItem = menu.findItem(R.id.menu_video);
    	// This early refresh can reach only videoMenuItem. The refresh at the end covers the rest.
    	if (controller.isActive()) {
    		refreshMenuState();
    	}
    	pictureMenuItem = menu.findItem(R.id.menu_take_picture);
		if (delayMenuAvailable) {
			delayMenuItem = menu.findItem(R.id.menu_delay);
		}
		if (!isOwliftBuild()) {
	    	otherSettingsMenuItem =  menu.findItem(R.id.menu_othersettings_icon);
		} else {
			owliftSettingsMenuItem =  menu.findItem(R.id.menu_owliftsettings_icon);
		}
		refreshMenuState();
    	return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The first press of the hardware menu key rebuilds the options menu once. Later presses
    	// are left to the framework.
    	if (firstMenuKey && keyCode == KeyEvent.KEYCODE_MENU) {
    		invalidateOptionsMenu();
    		firstMenuKey = false;
    	}
    	return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Throttle. A call within 500 ms of the last accepted one sleeps on the main thread for
		// the time already elapsed and keeps the old timestamp. For calls at T, T+200 and T+700,
		// the second sleeps 200 ms and the third stamps a new time.
		if (lastMenuPrepareTime == 0) {
			lastMenuPrepareTime = System.currentTimeMillis();
		} else {
			long now = System.currentTimeMillis();
			long elapsed = now - lastMenuPrepareTime;
			if (elapsed > 500) {
				lastMenuPrepareTime = now;
			} else {
				try {
					Thread.sleep(elapsed);
				} catch (Exception e) {
				}
			}
		}
		menuOpened = true;
		showAboutMenu(menu);
		menu.findItem(R.id.menu_fliplr).setVisible(isMenuEnabled(R.id.menu_fliplr));
		menu.findItem(R.id.menu_settings).setVisible(isMenuEnabled(R.id.menu_settings));
		menu.findItem(R.id.menu_camerasettings).setVisible(isMenuEnabled(R.id.menu_camerasettings));
		menu.findItem(R.id.menu_soundsettings).setVisible(isMenuEnabled(R.id.menu_soundsettings));
		menu.findItem(R.id.menu_othersettings).setVisible(isMenuEnabled(R.id.menu_othersettings));
		menu.findItem(R.id.menu_owliftsettings).setVisible(isMenuEnabled(R.id.menu_owliftsettings));
		menu.findItem(R.id.menu_filelist).setVisible(isMenuEnabled(R.id.menu_filelist));
		
		int id = R.string.menu_singlescreen;
		// The dual-screen item reads "single screen" while stereo mode is on and "dual screen"
		// otherwise.
		if (!controller.isStereoCamera()) {
			id = R.string.menu_dualscreen;
		}
		menu.findItem(R.id.menu_dualscreen).setTitle(id);
		menu.findItem(R.id.menu_dualscreen).setVisible(isMenuEnabled(R.id.menu_dualscreen));
		menu.findItem(R.id.menu_fullscreen).setVisible(isMenuEnabled(R.id.menu_fullscreen));
		menu.findItem(R.id.menu_switchcamera).setVisible(isMenuEnabled(R.id.menu_switchcamera));
		menu.findItem(R.id.menu_billing_regular).setVisible(isMenuEnabled(R.id.menu_billing_regular));
		menu.findItem(R.id.menu_live_on).setVisible(isMenuEnabled(R.id.menu_live_on));
		menu.findItem(R.id.menu_live_off).setVisible(isMenuEnabled(R.id.menu_live_off));
		menu.findItem(R.id.menu_recordsettings).setVisible(isMenuEnabled(R.id.menu_recordsettings));
		
		// Format items. While capturing without a live connection, they are set only after the
		// stream has started. The item for the other format family is shown unless the controller
		// is recording, busy, or lacks HD or VGA support. When not capturing, the other-family
		// item is shown. While live, all are hidden.
		if (controller.isCapturing() && !controller.isLiveConnected()) {
			if (streamStarted) {
				int menuFormatId = NO_VALUE;
				if (!controller.isRecording()
						&& !isBusy()
						&& controller.isHdSupported()
						&& controller.isVgaSupported()) {
					menuFormatId = getVisibleMenuId();
				}
				updateMenuVisibility(menu, menuFormatId);
			}
		} else if (!controller.isCapturing()) {
			updateMenuVisibility(menu, getVisibleMenuId());
		} else {
			updateMenuVisibility(menu, NO_VALUE);
		}
		return true;
	}
	
	private int getHiddenMenuId() {
		return computeMenuId(false);
	}

	private int getVisibleMenuId() {
		return computeMenuId(true);
	}

	/**
	 * With visible true, returns the menu item that switches away from the current format family:
	 * an HD item when the current format is not HD, otherwise a VGA item. With visible false,
	 * returns the item of the current family. Both use the stored payload priority. The HD case
	 * with visible true needs a single device or no capture, otherwise NO_VALUE. The owlift build
	 * always gives NO_VALUE.
	 */
	private int computeMenuId(boolean visible) {
		int menuFormatId = NO_VALUE;
		if (!isOwliftBuild()) {
			if ((visible && !controller.isHdFormat())
					|| (!visible && controller.isHdFormat())) {
				if (controller.getDeviceCount() == 1 || !visible
						|| !controller.isCapturing()) {
					// Priority 1 picks the uncompressed item. Otherwise the MJPEG item is chosen
					// by whether getDeviceVid() is 0x1c5f and getDevicePid() is 0x0010.
					if (controller.getPayloadPriority() == 1) {
						menuFormatId = R.id.menu_uncomp_hd;
					} else if ((controller.getDeviceVid() == 0x1c5f)
							&& (controller.getDevicePid() == 0x0010)) {
						menuFormatId = R.id.menu_mjpeg_hd3;
					} else {
						menuFormatId = R.id.menu_mjpeg_hd2;
					}
				}
			} else if (controller.getPayloadPriority() == 1) {
				menuFormatId = R.id.menu_uncomp_vga;
			} else if ((controller.getDeviceVid() == 0x1c5f)
					&& (controller.getDevicePid() == 0x0010)
					&& (!controller.hasVga15fps())) {
				menuFormatId = R.id.menu_mjpeg_vga4;
			} else {
				menuFormatId = R.id.menu_mjpeg_vga3;
			}
		}
		return menuFormatId;
	}

	/**
	 * Decides one menu id's visibility from controller state and frameReady. Ids not listed give
	 * false.
	 */
	boolean isMenuEnabled(int menuId) {
		boolean result = false;
		if (R.id.menu_fliplr == menuId) {
			result = isCameraAvailable() && (!isOwliftBuild());
		} else if (R.id.menu_settings == menuId) {
			result = !isBusy() && !isSuspended()
					&& !controller.isSwitching();
		} else if (R.id.menu_camerasettings == menuId) {
			result = isCameraAvailable() && (!isOwliftBuild());
		} else if (R.id.menu_soundsettings == menuId) {
			result = (controller.isAudioEnabled()
					&& !isBusy() && !isSuspended()
					&& !controller.isSwitching() && !controller.isLiveConnected()
					&& (!isOwliftBuild()));
		} else if ((R.id.menu_othersettings == menuId)
				|| (R.id.menu_othersettings_icon == menuId)) {
			result = !isBusy() && !isSuspended()
					&& !controller.isSwitching() && delayMenuAvailable
					&& !controller.isLiveConnected() && (!isOwliftBuild());
		} else if ((R.id.menu_owliftsettings == menuId)
				|| (R.id.menu_owliftsettings_icon == menuId)) {
			result = isOwliftBuild();
		} else if (R.id.menu_filelist == menuId) {
			result = (!isBusy()) && (!controller.isRecording()) && 
					(!isSuspended()) && (!controller.isSwitching()) && (!controller.isLiveConnected());
		} else if (R.id.menu_dualscreen == menuId) {
			// Dual screen needs a drawn frame, at least two devices and a non-HD format, with no
			// recording, live connection or pending change.
			result = (frameReady && controller.isCapturing() && !controller.isRecording()
					&& !isBusy() && !controller.isSwitching() && ((controller.getDeviceCount() >= 2)
					&& !controller.isHdFormat() && !controller.isLiveConnected()) && (!isOwliftBuild()));
		} else if (R.id.menu_fullscreen == menuId) {
			result = (!controller.isPaused()) && (!controller.isMenuHidden());
		} else if (R.id.menu_video == menuId) {
			result = isCameraAvailable() && (!controller.isLiveConnected());
		} else if (R.id.menu_take_picture == menuId) {
			result = isCameraAvailable() && (!controller.isRecording());
		} else if (R.id.menu_delay == menuId) {
			// The delay item also needs delay enabled in the settings and an MJPEG payload.
			result = (frameReady && controller.isCapturing() && !isSuspended()
					&& !controller.isRecording() && !controller.isChanging()
					&& controller.isUseDelay() && !controller.isSwitching() && !controller.isLiveConnected()
					&& ((controller.getFormat().getPayloadType() ==
							UvcCallback.PayloadType.MJPEG) && !isOwliftBuild()));
		} else if (R.id.menu_switchcamera == menuId) {
			result = (isCameraAvailable() && (controller.getDeviceCount() > 1)
					&& !controller.isHdFormat() && !controller.isLiveConnected()) && (!isOwliftBuild());
		} else if (R.id.menu_billing_regular == menuId) {
			// The purchase item appears only after the inventory query has succeeded and only
			// while the user is not regular.
			result = (!controller.isRegularUser()) && controller.isCheckPurchase() && (!isOwliftBuild());
		} else if (R.id.menu_live_on == menuId) {
			result = isCameraAvailable() && (!controller.isLiveConnected()) && (!controller.isRecording())
					&& (!isSuspended()) && (!isOwliftBuild());
		} else if (R.id.menu_live_off == menuId) {
			// Turning live off needs the same camera state as turning it on, plus an active live
			// connection.
			result = isCameraAvailable() && (controller.isVarcamUse()) && (controller.isLiveConnected())
					&& (!controller.isRecording()) && (!isSuspended()) && (!isOwliftBuild());
		} else if (R.id.menu_recordsettings == menuId) {
			result = !controller.isRecording();
		}
		return result;
	}

	/**
	 * True once a frame has been drawn and capture runs with no change, delayed mode, stereo mode,
	 * pause or camera switch in progress.
	 */
	private boolean isCameraAvailable() {
		return frameReady && controller.isCapturing() && !isBusy()
				&& !isSuspended() && !controller.isSwitching();
	}

	private void showAboutMenu(Menu menu) {
		menu.findItem(R.id.menu_about).setVisible(true);
	}

	/**
	 * Busy means delayed mode is on or a change is running.
	 */
	private boolean isBusy() {
		return controller.isBackground() || controller.isChanging();
	}

	/**
	 * Stereo mode counts as suspended, so most camera items hide while two screens are shown.
	 */
	private boolean isSuspended() {
		return controller.isStereoCamera() || controller.isPaused();
	}
    
	/**
	 * Hides all seven format items, then shows visibleId unless it is NO_VALUE, so at most one
	 * format choice is offered.
	 */
	private void updateMenuVisibility(Menu menu, int visibleId) {
		menu.findItem(R.id.menu_mjpeg_vga2).setVisible(false);
		menu.findItem(R.id.menu_mjpeg_vga3).setVisible(false);
		menu.findItem(R.id.menu_mjpeg_vga4).setVisible(false);
		menu.findItem(R.id.menu_mjpeg_hd2).setVisible(false);
		menu.findItem(R.id.menu_mjpeg_hd3).setVisible(false);
		menu.findItem(R.id.menu_uncomp_vga).setVisible(false);
		menu.findItem(R.id.menu_uncomp_hd).setVisible(false);
		if (visibleId != NO_VALUE) {
			menu.findItem(visibleId).setVisible(true);
		}
    }

    /**
     * Called on a worker thread for menu format changes and on the main thread for dual-screen,
     * camera-switch and settings restarts.
     */
    private void startStreaming() {
		controller.startCapture(true);
	}
    
    private void openCameraSettings() throws UsbException {
		// The camera settings dialog opens only after setStreaming has marked the stream as
		// started.
		if (streamStarted) {
			showCameraSettingsDialog();
		}
    }
    
    private void openRecordSettings() {
    	showRecordDialog();
    }
	
    private void openSoundSettings() {
    	showVolumeDialog();
    }
    
    /**
     * The OK button is handled in onDialogButtonClick's R.layout.other branch, which reads every
     * control and saves the settings.
     */
    private void openOtherSettings() {
		CommonDialogFragment.Builder builder = new CommonDialogFragment.Builder();
		builder.setLayoutId(R.layout.other);
		builder.setPositiveButtonEnabled(true);
		builder.setNegativeButtonEnabled(true);
		builder.setNeutralButtonEnabled(false);
		otherSettingsDialog = builder.build();
		otherSettingsDialog.show(getFragmentManager(), "other");
    }
    
    /**
     * Only OK is offered. Changes are applied as each control changes, through the listeners set
     * in setupOwliftDialog.
     */
    private void openOwliftSettings() {
		CommonDialogFragment.Builder builder = new CommonDialogFragment.Builder();
		builder.setLayoutId(R.layout.owlift);
		builder.setPositiveButtonEnabled(true);
		builder.setNegativeButtonEnabled(false);
		builder.setNeutralButtonEnabled(false);
		owliftDialog = builder.build();
		owliftDialog.show(getFragmentManager(), "owlift");
    }

	/**
	 * Handles menu picks. Any exception, including the IllegalStateException from
	 * toggleDelayedStart, is shown in the alert dialog and the selection reports false. Branches
	 * that do not return go on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		try {
			if (R.id.menu_appstop == id) {
				finish();
				return true;
			} else if ((R.id.menu_mjpeg_vga2 == id)
					|| (R.id.menu_mjpeg_vga3 == id)
					|| (R.id.menu_mjpeg_vga4 == id)
					|| (R.id.menu_mjpeg_hd2 == id)
					|| (R.id.menu_mjpeg_hd3 == id)
					|| (R.id.menu_uncomp_vga == id)
					|| (R.id.menu_uncomp_hd == id)) {
				// Recording stops with a toast before the format changes. The new format id is
				// saved and capture restarts on a worker thread through StartStreamTask.
				stopCurrentRecording();
				controller.setFormatId(item.getItemId());
				controller.saveSettings();
				new Thread(new StartStreamTask()).start();
				return true;
			} else if (R.id.menu_about == id) {
				Bundle bundle = new Bundle();
				// The about dialog shows the package version and, for owlift devices, the firmware
				// version and serial.
				messageDialog = new MessageDialogFragment();
				messageDialog.setHostContext(this);
				bundle.putInt(KEY_DIALOG_ID, 0);
				PackageInfo packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), PackageManager.GET_ACTIVITIES);
				StringBuffer stb = new StringBuffer();
				stb.append("Version ");
				stb.append(packageInfo.versionName);
				if (controller.isOwliftDevice()) {
					int ver = controller.getFirmwareVersion();
					stb.append("\nFirmware Version: ");
					if (ver <= 0) {
						stb.append("-");
					} else {
						// The firmware value holds the major number in bits 8-15 and the minor in
						// bits 0-7, so 0x0203 shows "2.3". Zero or a negative value shows "-".
						int major = (ver & 0x0000FF00) >> 8;
						int minor =  ver & 0x000000FF;
						String text = String.format(Locale.JAPAN, "%d.%d",
								Integer.valueOf(major), Integer.valueOf(minor));
						stb.append(text);
					}
					String serial = controller.getDeviceSerial();
					if (serial != null) {
						stb.append("\nDevice Serial " + serial);
					}
				}
				bundle.putString(KEY_DIALOG_MSG, stb.toString());
				messageDialog.setArguments(bundle);
				messageDialog.show(getFragmentManager(), "about");
				return true;
			} else if (R.id.menu_about_elecom == id) {
				return true;
			} else if (R.id.menu_about_speccomputer == id) {
				return true;
			} else if (R.id.menu_video == id) {
				return toggleVideoRecording(item);
			} else if (R.id.menu_take_picture == id) {
				// The snapshot is taken by the controller. onPictureSaved reports when it is done.
				controller.requestSnapshot();
				return true;
			} else if (R.id.menu_camerasettings == id) {
				openCameraSettings();
				return true;
			} else if (R.id.menu_soundsettings == id) {
				openSoundSettings();
			} else if (R.id.menu_recordsettings == id) {
				openRecordSettings();
			} else if (R.id.menu_fliplr == id) {
				// Each flip is toggled only if enabled in the settings. With neither enabled, an
				// alert is shown instead.
				if (streamStarted) {
					boolean sw = false;
					if (controller.isFlipLRSetting()) {
						controller.setFlipLR(!controller.isFlipLR());
						sw = true;
					}
					if (controller.isFlipUDSetting()) {
						controller.setFlipUD(!controller.isFlipUD());
						sw = true;
					}
					if (!sw) {
						showAlertMessage(getString(
								R.string.flip_alert_message));		
					}
				}
				return true;
			} else if ((R.id.menu_othersettings == id)
					|| (R.id.menu_othersettings_icon == id)) {
				openOtherSettings();
			} else if ((R.id.menu_owliftsettings == id)
					|| (R.id.menu_owliftsettings_icon == id)) {
				openOwliftSettings();
			} else if (R.id.menu_delay == id) {
				toggleDelayedStart(item);
			} else if (R.id.menu_filelist == id) {
				openFileList();
			} else if (R.id.menu_fullscreen == id) {
				setFullscreen(true);
			} else if (R.id.menu_dualscreen == id) {
				// Dual screen needs payload priority 2 and an MJPEG format. Otherwise an alert is
				// shown.
				if (controller.getPayloadPriority() == 2
						&& controller.getFormat().getPayloadType() ==
								UvcCallback.PayloadType.MJPEG) {
					toggleDualScreen();
				} else {
		        	showAlertMessage(getString(
		        			R.string.dual_alert_format));
				}
			} else if (R.id.menu_switchcamera == id) {
				toggleSwitchCamera();
			} else if (R.id.menu_billing_regular == id) {
				startBillingPurchase();
			} else if (R.id.menu_live_on == id) {
				// Live mode needs one of the VGA MJPEG format items and an MJPEG payload. The
				// alerts cover only a disabled varcam or a wrong format; other unmet conditions
				// give no message.
				int formatId = controller.getFormatId();
				boolean ok = false;
				if ((formatId == R.id.menu_mjpeg_vga2)
						|| (formatId == R.id.menu_mjpeg_vga3)
						|| (formatId == R.id.menu_mjpeg_vga4)) {
					if (controller.getFormat().getPayloadType() ==
							UvcCallback.PayloadType.MJPEG) {
						ok = true;
					}
				}
				if (isCameraAvailable() && controller.isVarcamUse() && 
						(!controller.isLiveConnected()) && (!controller.isRecording())
						&& (!isSuspended()) && (ok) && (!isOwliftBuild())) {
					openLiveMode();
				} else if (!controller.isVarcamUse()) {
					showAlertMessage(getString(
							R.string.varcam_alert_use));
				} else if (!ok) {
					showAlertMessage(getString(
							R.string.varcam_alert_format));
				}
			} else if (R.id.menu_live_off == id) {
				controller.disconnectLiveServer();
			}
		} catch (Exception e) {
			reportError(e);
			UsbCameraManager.logException("error at setting up usb device", e);
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		if (menuOpened) {
			refreshMenuState();
			menuOpened = false;
		}
	}
	
	/**
	 * Opens the file list only if the record directory holds a file whose upper-cased name
	 * contains ".JPG" or ".MP4" anywhere, such as "clip.mp4" or "a.jpg.bak". Otherwise a toast is
	 * shown. A missing directory or a null listFiles result counts as empty.
	 */
	private void openFileList() {
		File videoPath = new File(controller.getRecordDir());
		boolean isFileThere = false;
		if (videoPath.exists() && videoPath.isDirectory()) {
			File[] files = videoPath.listFiles();
			int fileCount = 0;
			if (files != null) {
				fileCount = files.length;
			}
			for (int i = 0; i < fileCount; i++) {
				String file =
						files[i].getName().toUpperCase(Locale.getDefault());
				if ((file.indexOf(".JPG") >= 0) || (file.indexOf(".MP4") >= 0 )) {
					isFileThere = true;
					break;	
				}
			}
		}
		if (!isFileThere) {
			showToastId(R.string.no_files, 0);
		} else {
			Intent i = new Intent(this, SaveFileListActivity.class);
        	startActivity(i);	
		}	
	}

	/**
	 * Switches delayed (background) mode on or off behind a progress dialog, which startCapture or
	 * setStreaming dismisses once the new capture runs. While recording it throws, and
	 * onOptionsItemSelected reports the exception.
	 */
	private boolean toggleDelayedStart(MenuItem item) {
		if (controller.isRecording()) {
			throw new IllegalStateException();
		}
		// setChanging(true) makes RenderThread and the frame callbacks stop drawing during the
		// switch.
		controller.setChanging(true);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_moment));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		// The pending start is cancelled and the picture cleared before the mode flips.
		controller.cancelStart();
		glView.drawFrame(null);
		controller.toggleBackground();
		Resources resources = getResources();
		// After the toggle, the icon is stop while delayed mode is on and start while it is off.
		// The title gets the delay suffix only when the mode is on.
		if (!controller.isBackground()) {
			item.setIcon(resources.getDrawable(R.drawable.ic_menu_delay_start));
		} else {
			item.setIcon(resources.getDrawable(R.drawable.ic_menu_stop));
		}
		refreshMenuState();
		updateTitleDelay(controller.isBackground());
		return true;
	}
	 
	/**
	 * Starts or stops recording and sets the item's icon to match. If startRecording returns
	 * without recording, nothing changes and false is returned, which onOptionsItemSelected passes
	 * on.
	 */
	private boolean toggleVideoRecording(MenuItem item) throws UsbException {
		if (!controller.isRecording()) {
			controller.startRecording();
			if (!controller.isRecording()) {
				return false;
			}
			Resources resources = getResources();
			item.setIcon(resources.getDrawable(R.drawable.ic_menu_stop));
		} else {
			stopCurrentRecording();
			Resources resources = getResources();
			item.setIcon(resources.getDrawable(R.drawable.ic_menu_video_start));
		}
		refreshMenuState();
		return true;
	}

	/**
	 * Updates the cached action items outside menu preparation, often after MSG_REFRESH_MENU from
	 * a worker. Items still null before the menu exists are skipped. Only one settings item is
	 * updated, the other-settings item when it is cached.
	 */
	private void refreshMenuState() {
		if (videoMenuItem != null) {
			videoMenuItem.setVisible(
					isMenuEnabled(R.id.menu_video));
			int iconId = R.drawable.ic_menu_video_start;
			if (controller.isRecording()) {
				iconId = R.drawable.ic_menu_stop;
			}
			// The video icon follows the recording state even while the item is hidden.
			videoMenuItem.setIcon(getResources().getDrawable(iconId));
		}
		if (pictureMenuItem != null) {
			pictureMenuItem.setVisible(
					isMenuEnabled(R.id.menu_take_picture));
		}
		if (delayMenuItem != null) {
			delayMenuItem.setVisible(
					isMenuEnabled(R.id.menu_delay));
		}
		if (otherSettingsMenuItem != null) {
			otherSettingsMenuItem.setVisible(
					isMenuEnabled(R.id.menu_othersettings_icon));
		} else if (owliftSettingsMenuItem != null) {
				owliftSettingsMenuItem.setVisible(
						isMenuEnabled(R.id.menu_owliftsettings_icon));
		}
		if (transparentMenu != null) {
			transparentMenu.drawMenu();
		}
	}
    
	/**
	 * Builds an untitled dialog with the given layout, anchored at the right. The dim flag is
	 * cleared on the attributes object the window returns.
	 */
	private Dialog createLayoutDialog(int layoutId) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.RIGHT;
		params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		return dialog;
	}

    /**
     * Asks for a live server address, prefilled with the saved one or a fixed default. OK resets
     * the live flag and connects camera 0. On failure the error is shown and the dialog stays open
     * for another try.
     */
    private void openLiveMode() {
		final Dialog d = createLayoutDialog(R.layout.livemode);
		final EditText etServerAddr =
				(EditText) d.findViewById(R.id.editText_live_serveraddr);
		etServerAddr.setText(
				controller.getServerAddr() == null
				? "192.168.0.1" : controller.getServerAddr());
		
	    Button btnCancel = (Button) d.findViewById(R.id.button_cancel);	
	    btnCancel.setOnClickListener(new View.OnClickListener() {
	    	 
	         @Override
	         public void onClick(View v) {
	             d.dismiss();
	         }

	    });
	 	Button btnOk = (Button) d.findViewById(R.id.button_ok);
	 	btnOk.setOnClickListener(new View.OnClickListener() {
	 	    @Override
	 	    public void onClick(View v) {
	 	    	controller.resetLiveFlag();
	 			String addr = etServerAddr.getText().toString();
	 			int camId = 0;
	 			try {
	 				controller.connectLiveServer(addr, camId);
	 				d.dismiss();
				} catch (Exception e) {
					reportError(e);
				}
	 	    }
	 	
	     });
	 	d.show(); 
    }
	
	/**
	 * Sent from the picture callback so the sound is started from the main thread.
	 */
	private void sendPlayShutterMessage() {
		if (uiHandler != null) {
			Message message = Message.obtain();
			message.what = MSG_PLAY_SOUND;
			uiHandler.sendMessage(message);
		}
	}
	
	/**
	 * Starts the shutter sound on a short-lived thread. Nothing plays once the player has been
	 * released.
	 */
	private void playShutterSound() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (shutterPlayer != null) {
					shutterPlayer.start();
				}
			}
		};
		thread.start();
	}
	
	private void releaseShutterPlayer() {
		if (shutterPlayer != null) {
			shutterPlayer.release();
			shutterPlayer = null;
		}
	}
	
	private void stopCurrentRecording() {
		stopRecordingWithMessage(R.string.stop_recording);
	}
	
	/**
	 * Does nothing when not recording, so no toast is shown either. messageId 0 stops without a
	 * toast.
	 */
	private void stopRecordingWithMessage(int messageId) {
		if (controller.isRecording()) {
			controller.stopRecording();
			if (messageId != 0) {
				showToastId(messageId, 0);
			}
		}
	}

	private void showLoginDialog() {
		showLoginDialogWithMessage(0);
	}
	
	/**
	 * Trace: failures with loginAttempts at 0, 1 and 2 show the dialog again with an error line
	 * and count up to 3. The fourth failure shows only the login_error toast, and no dialog
	 * follows.
	 */
	private void handleLoginFailure() {
        if (loginAttempts > 2) {
            showToastId(R.string.login_error, 0);
        } else {
        	showLoginDialogWithMessage(R.string.login_error_message);
        	loginAttempts++;
        }
	}

	/**
	 * A non-zero messageId shows that message in the dialog. There is no negative button, so
	 * giving up goes through onDialogCancel.
	 */
	private void showLoginDialogWithMessage(int messageId) {
		CommonDialogFragment.Builder builder = new CommonDialogFragment.Builder();
		builder.setLayoutId(R.layout.login);
		builder.setTitleId(R.string.login);
		if (messageId != 0) {
			builder.setMessageId(messageId);
		}
		builder.setNegativeButtonEnabled(false);
		builder.setPositiveTextId(R.string.login);
		loginDialog = builder.build();
		loginDialog.show(getFragmentManager(), "login");
	}

	/**
	 * The camera settings dialog has no built-in buttons. onDialogViewCreated wires the close,
	 * save and reset buttons inside its layout.
	 */
	private void showCameraSettingsDialog() {
		CommonDialogFragment.Builder builder = new CommonDialogFragment.Builder();
		builder.setLayoutId(R.layout.camterm);
		builder.setPositiveButtonEnabled(false);
		builder.setNegativeButtonEnabled(false);
		builder.setNeutralButtonEnabled(false);
		cameraSettingsDialog = builder.build();
		cameraSettingsDialog.show(getFragmentManager(), "cameraSettings");
	}

	private void showVolumeDialog() {
		CommonDialogFragment.Builder builder = new CommonDialogFragment.Builder();
		builder.setLayoutId(R.layout.volume);
		builder.setPositiveButtonEnabled(true);
		builder.setNegativeButtonEnabled(false);
		builder.setNeutralButtonEnabled(false);
		builder.setPositiveTextId(R.string.close);
		volumeDialog = builder.build();
		volumeDialog.show(getFragmentManager(), "volume");
	}
	
	private void showRecordDialog() {
		CommonDialogFragment.Builder builder = new CommonDialogFragment.Builder();
		builder.setLayoutId(R.layout.record);
		builder.setPositiveButtonEnabled(true);
		builder.setNegativeButtonEnabled(true);
		builder.setNeutralButtonEnabled(false);
		builder.setPositiveTextId(R.string.save);
		builder.setNegativeTextId(R.string.close);
		recordDialog = builder.build();
		recordDialog.show(getFragmentManager(), "record");
	}

	/**
	 * Opens the directory browser on recordDirectory, seeded from the controller's record
	 * directory on first use. Each navigation step dismisses it and reopens it on the new path.
	 */
	private void showDirectoryDialog() {
		CommonDialogFragment.Builder builder = new CommonDialogFragment.Builder();
		builder.setLayoutId(R.layout.dirselect);
		builder.setPositiveButtonEnabled(false);
		builder.setNegativeButtonEnabled(true);
		builder.setNeutralButtonEnabled(true);
		builder.setNegativeTextId(R.string.cancel);
		builder.setNeutralTextId(R.string.create_dir);
		if (recordDirectory == null) {
			recordDirectory = controller.getRecordDir();
		}
		builder.setDirectory(recordDirectory);
		directoryDialog = builder.build();
		directoryDialog.show(getFragmentManager(), "dirSelect");
	}
	
	private void showNewDirectoryDialog() {
		CommonDialogFragment.Builder builder = new CommonDialogFragment.Builder();
		builder.setLayoutId(R.layout.newdir);
		builder.setPositiveButtonEnabled(true);
		builder.setNegativeButtonEnabled(true);
		builder.setNeutralButtonEnabled(false);
		builder.setPositiveTextId(R.string.create);
		builder.setNegativeTextId(R.string.cancel);
		builder.setTitleId(R.string.create_dir);
		newDirDialog = builder.build();
		newDirDialog.show(getFragmentManager(), "newDir");	
	}
	
	/**
	 * Routes a button press by the layout id stored under "view_id". Each branch also needs its
	 * dialog field set, so presses from a dialog already dropped in onPause are ignored.
	 */
	@Override
	public void onDialogButtonClick(String tag, Bundle arg, int which) {
		int layoutId = arg.getInt("view_id");
		if (R.layout.login == layoutId && loginDialog != null) {
			Dialog dialog = loginDialog.getDialog();
			EditText id = (EditText) dialog.findViewById(R.id.login_id);
			EditText passwd = (EditText) dialog.findViewById(R.id.login_passward);
			// Both fields must be non-empty. Empty input counts as a failed attempt.
			if (id != null && passwd != null &&
					id.length() > 0 && passwd.length() > 0) {
				CheckBox save =	(CheckBox) dialog.findViewById(R.id.login_checkbox);
				boolean checkSave = false;
				if (save != null) {
					checkSave = save.isChecked();
				}
				String nameString = id.getText().toString();
				String passwdString = passwd.getText().toString();
				boolean loginCheck = controller.login(
						nameString, passwdString);
				// On success, the credentials are stored only if the box is ticked, kept in
				// memory, and the screen state is applied, which resumes the controller.
				if (loginCheck) {
					if (checkSave) {
						credentialStore.saveLogin(
								nameString, passwdString);
					}
					loginId = nameString;
					loginPassword = passwdString;
					applyScreenState();
				} else {
					handleLoginFailure();
				}
			} else {
				handleLoginFailure();
			}
		} else if (R.layout.other == layoutId && otherSettingsDialog != null) {
			Dialog dialog = otherSettingsDialog.getDialog();
			
			CheckBox cbFlipLR =
					(CheckBox) dialog.findViewById(R.id.check_flip_h);
			CheckBox cbFlipUD =
					(CheckBox) dialog.findViewById(R.id.check_flip_v);
			controller.setFlips(cbFlipLR.isChecked(), cbFlipUD.isChecked());

			CheckBox cbDelay =
					(CheckBox) dialog.findViewById(R.id.check_delay);
			boolean isUseDelay = cbDelay.isChecked();
			controller.setUseDelay(isUseDelay);
			if (isUseDelay) {
				SeekBar skDelay =
						(SeekBar) dialog.findViewById(R.id.seekBar_delay);
				// The seek bar range 0..9 maps to 1..10 s. The stored delay seconds stay unchanged
				// when delay is off.
				controller.setDelaySec(skDelay.getProgress() + 1);
			}
			CheckBox cbVarCam =
					(CheckBox) dialog.findViewById(R.id.check_varcam);
			controller.setVarcamUse(cbVarCam.isChecked());
			EditText editFramerate = (EditText) dialog.findViewById(
					R.id.edit_framerate);
			String framerateText =
					editFramerate.getText().toString();
			// Frame rate from text: above 30 becomes 30, 0 or below becomes 5, and non-numeric
			// text falls back to 30. For example "45" gives 30 and "-2" gives 5.
			int framerate = 30;
			try {
				framerate = Integer.parseInt(framerateText);
			} catch (NumberFormatException e) {
				// Use 30.
			}
			if (framerate > 30) {
				framerate = 30;
			} else if (framerate <= 0) {
				framerate = 5;
			}
			int currentFramerate = controller.getStreamFrameRate();
			boolean isChangeFormat = false;
			// Only a different rate marks the format for a restart.
			if (currentFramerate != framerate) {
				controller.setStreamFrameRate(framerate);
				isChangeFormat = true;
			}
			RadioGroup payloadRadioGroup = (RadioGroup) dialog.findViewById(
					R.id.radio_payloadtype_group);
			RadioButton payloadButton = (RadioButton) dialog.findViewById(
					payloadRadioGroup.getCheckedRadioButtonId());
			// The MJPEG button, or no selection, gives priority 2. The uncompressed button gives
			// 1.
			int payloadPriority = 2;
			if (payloadButton != null) {
				int mid = payloadButton.getId();
				if (mid == R.id.radio_payload_uncompress) {
					payloadPriority = 1;
				}
			}
			controller.setPayloadPriority(payloadPriority);
			// The priority is stored first, so getHiddenMenuId picks the current-family item for
			// the new priority. MJPEG with a non-VGA format moves to an HD MJPEG item;
			// uncompressed with a VGA format moves to the uncompressed VGA item. Other pairs keep
			// the format id.
			int newId = NO_VALUE;
			if (payloadPriority == 2
					&& !controller.isVgaFormat()) {
				newId = getHiddenMenuId();
			} else if (payloadPriority == 1
					&& controller.isVgaFormat()) {
				newId = getHiddenMenuId();
			}
			if (newId != NO_VALUE) {
				controller.setFormatId(newId);
				isChangeFormat = true;
			}
			// The one-push controls are read only when supported, matching the section hidden in
			// setupOtherSettingsViews.
			if (controller.isOnePushSupported()) {
				RadioGroup scanRangeGroup = (RadioGroup) dialog.findViewById(
						R.id.radio_group_scan_range);
				int checkedId = scanRangeGroup.getCheckedRadioButtonId();
				// Scan range codes: ent 1, macro 2, anything else 0. Adjacent scan codes: off 0,
				// auto 2, anything else 1.
				if (R.id.radio_scan_range_ent == checkedId) {
					controller.setScanRange(1);
				} else if (R.id.radio_scan_range_macro == checkedId) {
					controller.setScanRange(2);
				} else {
					controller.setScanRange(0);
				}
				RadioGroup adjacentScanGroup = (RadioGroup) dialog.
						findViewById(R.id.radio_group_adjacent_scan);
				checkedId = adjacentScanGroup.getCheckedRadioButtonId();
				if (R.id.radio_adjacent_scan_off == checkedId) {
					controller.setAdjacentScan(0);
				} else if (R.id.radio_adjacent_scan_auto == checkedId) {
					controller.setAdjacentScan(2);
				} else {
					controller.setAdjacentScan(1);
				}
				CheckBox stabilizationCheck = (CheckBox) dialog.
						findViewById(R.id.check_stabilization);
				boolean oldStabilization = controller.isStabilization();
				controller.setStabilization(stabilizationCheck.isChecked());
				// Changing stabilization sets auto exposure to the same value, and changing face
				// detection sets auto white balance the same way. Boxes left unchanged do not
				// touch either.
				if (oldStabilization != controller.isStabilization()) {
					controller.setAutoExposure(controller.isStabilization());
				}
				CheckBox faceCheck = (CheckBox) dialog.
						findViewById(R.id.check_face_detection);
				boolean oldFaceCheck = controller.isFaceDetection();
				controller.setFaceDetection(faceCheck.isChecked());
				if (oldFaceCheck != controller.isFaceDetection()) {
					controller.setAutoWhiteBalance(controller.isFaceDetection());	
				}
			}
			controller.saveSettings();
			// The cached delay item is refreshed, since the delay setting decides its visibility.
			if (delayMenuItem != null) {
				refreshMenuState();
			}
			// A format or frame-rate change restarts capture behind a progress dialog.
			if (isChangeFormat) {
				restartForFormatChange();
			}
		} else if (R.layout.record == layoutId && recordDialog != null) {
			Dialog dialog = recordDialog.getDialog();
			RadioGroup formatRadioGroup = (RadioGroup) dialog.findViewById(
					R.id.radio_rec_format_group);
			int formatId = formatRadioGroup.getCheckedRadioButtonId();
			VideoEncoder.ColorFormat colorFormat;
			// Any other checked id, including none, gives YUV420SP.
			if (R.id.radio_rec_format_yuv420p == formatId) {
				colorFormat = VideoEncoder.ColorFormat.YUV420P;
			} else if (R.id.radio_rec_format_yvu420sp == formatId) {
				colorFormat = VideoEncoder.ColorFormat.YVU420SP;
			} else {
				colorFormat = VideoEncoder.ColorFormat.YUV420SP;
			}
			controller.setColorFormat(colorFormat);
			// The browsed directory is stored and saved only if it differs from the current one.
			if (!controller.getRecordDir().equals(recordDirectory)) {
				controller.setRecordDir(recordDirectory);
				controller.saveSettings();
			}
		} else if (R.layout.dirselect == layoutId && directoryDialog != null
				&& recordDialog != null) {
			// Confirming a directory copies recordDirectory into the open record dialog's text.
			// The controller is updated later, when the record dialog is saved.
			Dialog recDialog = recordDialog.getDialog();
			TextView txt = (TextView) recDialog.findViewById(
					R.id.text_rec_directory);
			txt.setText(recordDirectory);
		} else if (R.layout.newdir == layoutId && newDirDialog != null) {
			Dialog dialog = newDirDialog.getDialog();
			EditText edit = (EditText) dialog.findViewById(R.id.new_dir);
			String newDirName = edit.getText().toString();
			// The new folder is made under the directory being browsed. The checks run in order:
			// empty name, already exists, mkdir failed, created. The result is shown as a toast
			// and the browser is reopened in every case.
			if (recordDirectory != null) {
				File newDir = new File(recordDirectory + "/" + newDirName);
				int res;
				if (newDirName == null || newDirName.length() <= 0) {
					res = R.string.no_dir_name;
				} else if (newDir.exists()) {
					res = R.string.exist_dir;
				} else if (!newDir.mkdir()) {
					res = R.string.fail_create_dir;
				} else {
					res = R.string.create_dir2;
				}
				showToastId(res, 0);
				showDirectoryDialog();
			}
		} else if (R.layout.owlift == layoutId && owliftDialog != null) {
			// The owlift settings are applied as they change.
		}
	}

	@Override
	public void onDialogCancel(String tag, Bundle arg) {
		int layoutId = arg.getInt("view_id");
		if (R.layout.login == layoutId && loginDialog != null) {
			// Cancelling login shows a toast and drops the dialog field. applyScreenState is not
			// called on this path.
			showToastId(R.string.cancel_login, 0);
			loginDialog = null;
		} else if (R.layout.dirselect == layoutId && directoryDialog != null) {
			// Cancelling the browser restores recordDirectory from text_rec_dir_def, which the
			// record dialog's directory button filled before opening the browser. This undoes any
			// navigation.
			if (recordDialog != null) {
				Dialog recDialog = recordDialog.getDialog();
				TextView txt = (TextView) recDialog.findViewById(
						R.id.text_rec_dir_def);
				recordDirectory = txt.getText().toString();
			}
			directoryDialog = null;
		} else if (R.layout.newdir == layoutId && newDirDialog != null) {
			// Cancelling the new-folder dialog returns to the browser.
			showDirectoryDialog();
		}
	}

	@Override
	public void onDialogViewAttached(View view, int layoutId) {
		if (R.layout.owlift == layoutId && owliftDialog != null) {
			// The owlift dialog is moved to the left edge once its view is attached.
			Window dialogWindow = owliftDialog.getDialog().getWindow();
			WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
			layoutParams.gravity = Gravity.LEFT;
			dialogWindow.setAttributes(layoutParams);
		}
	}

	@Override
	public void onDialogViewCreated(View view, int layoutId) {
		// Fills each dialog's controls when its view is created, using the layout id to tell them
		// apart.
		if (R.layout.login == layoutId && loginDialog != null) {
			EditText id = (EditText) view.findViewById(R.id.login_id);
			// The login id accepts letters and digits only. The existing comment covers the input
			// type.
			id.setFilters(new InputFilter[] { new AlphanumericFilter() });
			// Text input with the e-mail address variation.
			id.setInputType(33);
		} else if (R.layout.camterm == layoutId && cameraSettingsDialog != null) {
			try {
				// true is passed on first setup. Reset passes false after refreshSettings.
				controller.setupCameraSettingsView(view, true);
			} catch (UsbException e) {
				reportError(e);
			}
			Button close = (Button) view.findViewById(R.id.button_close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					cameraSettingsDialog.dismiss();
					cameraSettingsDialog = null;
				}
			});
			Button save = (Button) view.findViewById(R.id.button_save);
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// Save writes the device settings and closes the dialog. A failure is
						// shown, but the dialog still closes.
						controller.saveDeviceSettings();
					} catch (UsbException e) {
						reportError(e);
					}
					cameraSettingsDialog.dismiss();
					cameraSettingsDialog = null;
				}
			});
			Button reset = (Button) view.findViewById(R.id.button_reset);
			reset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// Reset calls refreshSettings and refills the controls of the same dialog
						// view.
						controller.refreshSettings();
						Dialog dialog = cameraSettingsDialog.getDialog();
						View camView = dialog.findViewById(R.id.camterm);
						controller.setupCameraSettingsView(camView, false);
					} catch (UsbException e) {
						reportError(e);
					}
				}
			});
		} else if (R.layout.volume == layoutId && volumeDialog != null) {
			setupSoundDialog(view);
		} else if (R.layout.record == layoutId && recordDialog != null) {
			setupRecordDialog(view);
		} else if (R.layout.other == layoutId && otherSettingsDialog != null) {
			setupOtherSettingsViews(view);
		} else if (R.layout.dirselect == layoutId && directoryDialog != null) {
			setupDirectorySelect(view, recordDirectory);
		} else if (R.layout.owlift == layoutId && owliftDialog != null) {
			setupOwliftDialog(view);
		}
	}
	
	/**
	 * Returns the stored value as seek bar progress, its distance above
	 * ThermalRenderer.RANGE_LIMIT_MIN. getMaxTempCelsius does the same for the maximum.
	 */
	private int getMinTempCelsius() {
		return controller.getOwliftMinTemp() - ThermalRenderer.RANGE_LIMIT_MIN;
	}
	
	private int getMaxTempCelsius() {
		return controller.getOwliftMaxTemp() - ThermalRenderer.RANGE_LIMIT_MIN;
	}
	
	/** Converts a temperature in 1/100 K to the given unit (0: C, 1: F, 2: K). */
	private double toTemperatureValue(int ktemp, int tempUnit) {	
		double val = 0.0;
		// Inputs of 200 or less return 0.0 in every unit. For example, 29815 is 298.15 K, 25.0 in
		// Celsius and 77.0 in Fahrenheit.
		if (ktemp > 200) {
			if (tempUnit == 0) {
				val = ((ktemp / 100.0) - 273.15);
			} else if (tempUnit == 1) {	
				val = (((ktemp / 100.0) - 273.15) * 1.8 + 32);
			} else {
				val = ktemp / 100.0;
			}
		}
		return val;
	}
	
	private String formatTemperature(int ktemp, int tempUnit) {
		String unitType = "C";
		if (tempUnit == 1) {
			unitType = "F";
		} else if (tempUnit == 2) {
			unitType = "K";
		}
	    // The value is rounded half-up to one decimal and the unit letter appended. 29815 with
	    // unit 0 gives "25.0C", and 29800 with unit 2 gives "298.0K".
	    BigDecimal bdTemp = new BigDecimal(toTemperatureValue(ktemp, tempUnit));
	    String sText = bdTemp.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
	    return sText + unitType;
	}

	/**
	 * With AGC on, the manual range rows and the input range label are hidden, the AGC decode type
	 * group is shown, and the range controls are disabled. With AGC off, the reverse applies.
	 */
	private void applyAgcVisibility(View view, boolean agcChecked) {
		TextView min = (TextView) view.findViewById(R.id.textView_min);
		TextView max = (TextView) view.findViewById(R.id.textView_max);	
		TextView minRange = (TextView) view.findViewById(R.id.textView_min_range);
		TextView maxRange = (TextView) view.findViewById(R.id.textView_max_range);	
		SeekBar inputMin = (SeekBar) view.findViewById(R.id.seekBar_input_min);
		SeekBar inputMax = (SeekBar) view.findViewById(R.id.seekBar_input_max);
		TextView inputRange = (TextView) view.findViewById(R.id.textView_InputRange);
		LinearLayout owliftRangeMin = (LinearLayout) view.findViewById(
				R.id.linearLayout_owliftRangeMin);
		LinearLayout owliftRangeMax = (LinearLayout) view.findViewById(
				R.id.linearLayout_owliftRangeMax);
		RadioGroup agcDecodeGroup = (RadioGroup) view.findViewById(
				R.id.radioGroup_decodeType);
		
		if (agcChecked) {
			owliftRangeMin.setVisibility(View.GONE);
			owliftRangeMax.setVisibility(View.GONE);
			inputRange.setVisibility(View.GONE);
			agcDecodeGroup.setVisibility(View.VISIBLE);
			
			min.setEnabled(!agcChecked);		
			max.setEnabled(!agcChecked);
			minRange.setEnabled(!agcChecked);		
			maxRange.setEnabled(!agcChecked);
			inputMin.setEnabled(!agcChecked);
			inputMax.setEnabled(!agcChecked);	
		} else {
			owliftRangeMin.setVisibility(View.VISIBLE);
			owliftRangeMax.setVisibility(View.VISIBLE);
			inputRange.setVisibility(View.VISIBLE);
			agcDecodeGroup.setVisibility(View.GONE);
			
			min.setEnabled(!agcChecked);		
			max.setEnabled(!agcChecked);
			minRange.setEnabled(!agcChecked);		
			maxRange.setEnabled(!agcChecked);
			inputMin.setEnabled(!agcChecked);
			inputMax.setEnabled(!agcChecked);	
		}
	}
	
	/**
	 * Maps the color button, the AGC state and the AGC type button to one of nine decode types.
	 * The LAGC button selects linear; any other id, including none, selects non-linear. An unknown
	 * color id keeps the non-linear AGC blue-orange default.
	 */
	private OwliftInfo.DecodeType resolveDecodeType(
			boolean agcChecked, int colorTypeId, int agcTypeId) {
		OwliftInfo.DecodeType type =
				OwliftInfo.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
		boolean useLinearAgc;
		if (R.id.radio_decodeType_LAGC == agcTypeId) {
			useLinearAgc = true;
		} else {
			useLinearAgc = false;
		}
		if (R.id.radio_colorType_blue_orange == colorTypeId) {
			if (agcChecked) {
				if (useLinearAgc) {
					type = OwliftInfo.DecodeType.OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16;
				} else {
					type = OwliftInfo.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
				}		
			} else {
				type = OwliftInfo.DecodeType.OWDECODETYPE_BLUE_ORANGE_16;
			}
		} else if (R.id.radio_colorType_rainbow == colorTypeId) {
			if (agcChecked) {
				if (useLinearAgc) {
					type = OwliftInfo.DecodeType.OWDECODETYPE_LINEAR_AGC_RAINBOW_16;
				} else {
					type = OwliftInfo.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16;
				}		
			} else {
				type = OwliftInfo.DecodeType.OWDECODETYPE_RAINBOW_16;
			}
		} else if (R.id.radio_colorType_gray == colorTypeId) {
			if (agcChecked) {
				if (useLinearAgc) {
					type = OwliftInfo.DecodeType.OWDECODETYPE_LINEAR_AGC_GRAY_16;
				} else {
					type = OwliftInfo.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_GRAY_16;
				}		
			} else {
				type = OwliftInfo.DecodeType.OWDECODETYPE_GRAY_16;
			}
		}	
		return type;
	}
	
	/**
	 * Fills the owlift dialog from controller state, then attaches listeners that write each
	 * change straight to the controller.
	 */
	private void setupOwliftDialog(View view) {
		final TextView minRange = (TextView) view.findViewById(R.id.textView_min_range);
		minRange.setText(formatTemperature(controller.getOwliftMinTemp(),
				controller.getOwliftTempUnit()));
		final TextView maxRange = (TextView) view.findViewById(R.id.textView_max_range);
		maxRange.setText(formatTemperature(controller.getOwliftMaxTemp(),
				controller.getOwliftTempUnit()));
		
		RadioGroup colorType = (RadioGroup) view.findViewById(R.id.radioGroup_colorType);
		RadioGroup agcDecodeGroup = (RadioGroup) view.findViewById(R.id.radioGroup_decodeType);
		// Defaults before the switch are linear AGC selected and AGC unchecked. The saved type
		// then overrides them.
		agcDecodeGroup.check(R.id.radio_decodeType_LAGC);
		CheckBox checkAGC = (CheckBox) view.findViewById(R.id.checkBox_AGC);
		checkAGC.setChecked(false);
		// Cases fall through: non-linear AGC also sets AGC, AGC also sets the color.
		switch (controller.getOwliftColorType()) {
			case OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16:
				agcDecodeGroup.check(R.id.radio_decodeType_NLAGC);
			case OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16:
				checkAGC.setChecked(true);
			case OWDECODETYPE_BLUE_ORANGE_16:
		 		colorType.check(R.id.radio_colorType_blue_orange);
		 		break;
			case OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16:
				agcDecodeGroup.check(R.id.radio_decodeType_NLAGC);
		 	case OWDECODETYPE_LINEAR_AGC_RAINBOW_16:
				checkAGC.setChecked(true);
			case OWDECODETYPE_RAINBOW_16:
		 		colorType.check(R.id.radio_colorType_rainbow);
		 		break;
			case OWDECODETYPE_NON_LINEAR_AGC_GRAY_16:
				agcDecodeGroup.check(R.id.radio_decodeType_NLAGC);
			case OWDECODETYPE_LINEAR_AGC_GRAY_16:
				checkAGC.setChecked(true);
			case OWDECODETYPE_GRAY_16:
		 		colorType.check(R.id.radio_colorType_gray);
		 		break;
			default:
				break;
		}
		
		applyAgcVisibility(view, checkAGC.isChecked());
		
	 	// Listeners are attached after the initial checks, so filling the dialog does not write
	 	// back to the controller.
	 	colorType.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int colorTypeId) {
                Dialog dialog = owliftDialog.getDialog();
				CheckBox agc = (CheckBox) dialog.findViewById(R.id.checkBox_AGC);
				RadioGroup agcDecodeGroup = (RadioGroup) dialog.findViewById(
						R.id.radioGroup_decodeType);
				int agcTypeId = agcDecodeGroup.getCheckedRadioButtonId();
				boolean agcChecked = agc.isChecked();
				OwliftInfo.DecodeType type = resolveDecodeType(
						agcChecked, colorTypeId, agcTypeId);
				controller.setOwliftColorType(type);
			}
		});
		
		agcDecodeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int agcTypeId) {
                Dialog dialog = owliftDialog.getDialog();
				CheckBox agc = (CheckBox) dialog.findViewById(R.id.checkBox_AGC);
				RadioGroup colorType = (RadioGroup) dialog.findViewById(
						R.id.radioGroup_colorType);
				int colorTypeId = colorType.getCheckedRadioButtonId();
				boolean agcChecked = agc.isChecked();
				// The AGC type matters only while AGC is on. With AGC off, the plain color type
				// stays stored.
				if (agcChecked) {
					OwliftInfo.DecodeType type = resolveDecodeType(
							true, colorTypeId, agcTypeId);
					controller.setOwliftColorType(type);
				}
			}
		});
	 	
	 	checkAGC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Dialog dialog = owliftDialog.getDialog();
				RadioGroup colorType = (RadioGroup) dialog.findViewById(
						R.id.radioGroup_colorType);
				int colorTypeId = colorType.getCheckedRadioButtonId();
				RadioGroup agcDecodeGroup = (RadioGroup) dialog.findViewById(
						R.id.radioGroup_decodeType);
				int agcTypeId = agcDecodeGroup.getCheckedRadioButtonId();
				OwliftInfo.DecodeType type = resolveDecodeType(
						isChecked, colorTypeId, agcTypeId);
				controller.setOwliftColorType(type);
				// Visibility is refreshed from the dialog's scroll view, since this listener has
				// no direct reference to the original view.
				applyAgcVisibility(dialog.findViewById(R.id.owlift_scrollview), isChecked);
			}
		});
	 	
		RadioGroup tempUnit = (RadioGroup) view.findViewById(R.id.radioGroup_tempUnit);
		switch (controller.getOwliftTempUnit()) {
			case 0:
		 		tempUnit.check(R.id.radio_tempUnit_celsius);
		 		break;
			case 1:
		 		tempUnit.check(R.id.radio_tempUnit_fahrenheit);
		 		break;
			case 2:
		 		tempUnit.check(R.id.radio_tempUnit_kelvin);
		 		break;
			default:
				break;
		}
	 	
		tempUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int unit = 0;
				if (R.id.radio_tempUnit_celsius == checkedId) {
					unit = 0;
				} else if (R.id.radio_tempUnit_fahrenheit == checkedId) {
					unit = 1;
				} else if (R.id.radio_tempUnit_kelvin == checkedId) {
					unit = 2;
				}
				// The range labels are redrawn with the new unit passed explicitly, because the
				// controller holds the old unit until the next line.
				if (unit != controller.getOwliftTempUnit()) {
					minRange.setText(formatTemperature(controller.getOwliftMinTemp(), unit));
				    maxRange.setText(formatTemperature(controller.getOwliftMaxTemp(), unit));
				}
				controller.setOwliftTempUnit(unit);
			}
		});
	 	
		SeekBar inputMin = (SeekBar) view.findViewById(R.id.seekBar_input_min);
		// Progress 0..8000 maps to RANGE_LIMIT_MIN..RANGE_LIMIT_MIN+8000 in the stored units.
		inputMin.setMax(8000);
		inputMin.setProgress(getMinTempCelsius());	
		inputMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				int min = progress + ThermalRenderer.RANGE_LIMIT_MIN;
				int owliftMax = controller.getOwliftMaxTemp();
				// The minimum cannot pass the maximum. If it is dragged above, the bar snaps back
				// to the maximum, and setProgress fires this listener again with the clamped
				// value, which then goes through unchanged. With the maximum 5000 above the limit,
				// dragging to 6000 stores 5000.
				if (owliftMax < min) {
					min = owliftMax;
					seekBar.setProgress(min - ThermalRenderer.RANGE_LIMIT_MIN);
				}
				controller.setOwliftMinTemp(min);
			    minRange.setText(formatTemperature(controller.getOwliftMinTemp(),
						controller.getOwliftTempUnit()));
			}
		});
		
		SeekBar inputMax = (SeekBar) view.findViewById(R.id.seekBar_input_max);
		inputMax.setMax(8000);
		inputMax.setProgress(getMaxTempCelsius());	
		inputMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				int max = progress + ThermalRenderer.RANGE_LIMIT_MIN;
				int owliftMin = controller.getOwliftMinTemp();
				// The maximum cannot fall below the minimum. The bar snaps to the minimum the same
				// way the minimum bar snaps to the maximum.
				if (owliftMin > max) {
					max = owliftMin;
					seekBar.setProgress(max - ThermalRenderer.RANGE_LIMIT_MIN);
				}
				controller.setOwliftMaxTemp(max);
			    maxRange.setText(formatTemperature(controller.getOwliftMaxTemp(),
						controller.getOwliftTempUnit()));
			}
		});
		Switch indicatorHigh = (Switch) view.findViewById(R.id.switch_temp_indicator_high);
		// Marks 0, 1 and 2 back the high, low and point switches. Mark 2 also makes
		// recordTouchPoint store touched points.
		indicatorHigh.setChecked(controller.isOwliftMarkSet(0));		
		indicatorHigh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				controller.setOwliftMark(0, isChecked);
			}
		});		
		Switch indicatorLow = (Switch) view.findViewById(R.id.switch_temp_indicator_low);
		indicatorLow.setChecked(controller.isOwliftMarkSet(1));
		indicatorLow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				controller.setOwliftMark(1, isChecked);
			}
		});		
		Switch indicatorPoint = (Switch) view.findViewById(R.id.switch_temp_indicator_point);
		indicatorPoint.setChecked(controller.isOwliftMarkSet(2));
		indicatorPoint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				controller.setOwliftMark(2, isChecked);
			}
		});

		Switch displayDate = (Switch) view.findViewById(R.id.switch_display_date);
		displayDate.setChecked(controller.isOwliftDispDate());
		displayDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				controller.setOwliftDispDate(isChecked);
			}
		});
	}

	/**
	 * Fills the other-settings dialog from the controller. Nothing is stored until OK is handled
	 * in onDialogButtonClick.
	 */
	private void setupOtherSettingsViews(View view) {
		CheckBox cbFlipLR =
				(CheckBox) view.findViewById(R.id.check_flip_h);
		CheckBox cbFlipUD =
				(CheckBox) view.findViewById(R.id.check_flip_v);
		cbFlipLR.setChecked(controller.isFlipLRSetting());
		cbFlipUD.setChecked(controller.isFlipUDSetting());
		CheckBox cbDelay =
				(CheckBox) view.findViewById(R.id.check_delay);
		final SeekBar skDelay =
				(SeekBar) view.findViewById(R.id.seekBar_delay);
		final TextView tvDelay =
				(TextView) view.findViewById(R.id.textView_delay_value);
		cbDelay.setChecked(controller.isUseDelay());
		skDelay.setEnabled(controller.isUseDelay());
		tvDelay.setText("(" + controller.getDelaySec() + ")");
		// The seek bar 0..9 shows 1..10 seconds. A delay of 4 s sets progress 3 and the label
		// "(4)".
		skDelay.setMax(10 - 1);
		skDelay.setProgress(controller.getDelaySec() - 1);
		skDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				tvDelay.setText("(" + (progress + 1) + ")");
			}
		});
		cbDelay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The seek bar is enabled only while the delay box is ticked. Its value is read
				// only on OK.
				skDelay.setEnabled(isChecked);
			}
		});
		CheckBox checkVarCam =
				(CheckBox) view.findViewById(R.id.check_varcam);
		checkVarCam.setChecked(controller.isVarcamUse());
		EditText editFramerate = (EditText) view.findViewById(
				R.id.edit_framerate);
		editFramerate.setText(Integer.toString(
				controller.getStreamFrameRate()));
		int checkPayloadId = R.id.radio_payload_mjpeg;
		if (controller.getPayloadPriority() == 1) {
			checkPayloadId = R.id.radio_payload_uncompress;
		}
		RadioButton radioPayload = 
				(RadioButton) view.findViewById(checkPayloadId);
		radioPayload.setChecked(true);
		// Payload and frame rate cannot be changed while recording or busy.
		if (controller.isRecording()
				|| isBusy()) {
			view.findViewById(R.id.radio_payload_mjpeg).setEnabled(false);
			view.findViewById(R.id.radio_payload_uncompress).setEnabled(false);
			editFramerate.setEnabled(false);
		}
		
		// Without one-push support the camera behaviour section is hidden, and onDialogButtonClick
		// skips those controls too.
		if (!controller.isOnePushSupported()) {
			View cambehaviorlayout = view.findViewById(
					R.id.fcb_camerasettings);
			cambehaviorlayout.setVisibility(View.GONE);
			return;
		}
		
		int scanRange = controller.getScanRange();
		// The reverse of the codes in onDialogButtonClick: scan range 1 is ent, 2 is macro,
		// anything else inf. Adjacent scan 0 is off, 2 is auto, anything else on.
		int checkScanId = R.id.radio_scan_range_inf;
		if (scanRange == 1) {
			checkScanId = R.id.radio_scan_range_ent;
		} else if (scanRange == 2) {
			checkScanId = R.id.radio_scan_range_macro;
		}
		RadioButton rdScanRange = (RadioButton) view.findViewById(checkScanId);
		rdScanRange.setChecked(true);
		
		int adjacentScan = controller.getAdjacentScan();
		int checkAdjacentScanId = R.id.radio_adjacent_scan_on;
		if (adjacentScan == 0) {
			checkAdjacentScanId = R.id.radio_adjacent_scan_off;
		} else if (adjacentScan == 2) {
			checkAdjacentScanId = R.id.radio_adjacent_scan_auto;
		}
		RadioButton rdAdjacentScan = (RadioButton) view.findViewById(checkAdjacentScanId);
		rdAdjacentScan.setChecked(true);
		
		CheckBox stabilizationCheck = (CheckBox) view.findViewById(
				R.id.check_stabilization);
		if (controller.isStabilization()) {
			stabilizationCheck.setChecked(true);
		} else {
			stabilizationCheck.setChecked(false);
		}
		CheckBox faceDetectionCheck = (CheckBox) view.findViewById(
				R.id.check_face_detection);
		if (controller.isFaceDetection()) {
			faceDetectionCheck.setChecked(true);
		} else {
			faceDetectionCheck.setChecked(false);
		}
	}
		
	/**
	 * Null or unparsable text gives 44100.
	 */
	private int parseSampleRate(String val) {
		int ival = 44100;
		try {
			ival = val == null ? 44100 : Integer.parseInt(val);
		} catch (Exception e) {
			// Use 44100.
		}
		return ival;
	}
	
	/**
	 * Rates not listed map to the 44100 button id, which setupSoundViewsInner treats as "skip".
	 */
	private int sampleRateToResId(int val) {
		int bid = R.id.ids_sample_rate_44100;
		switch (val) {
		case 8000:
			bid = R.id.ids_sample_rate_8000;
			break;
		case 11025:
			bid = R.id.ids_sample_rate_11025;
			break;
		case 16000:
			bid = R.id.ids_sample_rate_16000;
			break;
		case 22050:
			bid = R.id.ids_sample_rate_22050;
			break;
		case 24000:
			bid = R.id.ids_sample_rate_24000;
			break;
		case 32000:
			bid = R.id.ids_sample_rate_32000;
			break;
		case 48000:
			bid = R.id.ids_sample_rate_48000;
			break;
		}
		return bid;
	}
	
	/**
	 * Returns the label for a rate, falling back to the 44100 label for rates not listed.
	 */
	private String sampleRateToLabel(int val) {
		int rid = R.string.sample_rate_44100;
		switch (val) {
		case 8000:
			rid = R.string.sample_rate_8000;
			break;
		case 11025:
			rid = R.string.sample_rate_11025;
			break;
		case 16000:
			rid = R.string.sample_rate_16000;
			break;
		case 22050:
			rid = R.string.sample_rate_22050;
			break;
		case 24000:
			rid = R.string.sample_rate_24000;
			break;
		case 32000:
			rid = R.string.sample_rate_32000;
			break;
		case 48000:
			rid = R.string.sample_rate_48000;
			break;
		}
		CharSequence cs = getText(rid);
		String text;
		if (cs == null) {
			text = null;
		} else {
			text = cs.toString();
		}
		return text;
	}

	/**
	 * Rebuilds sbList in ascending order of rate. A null argument leaves both untouched.
	 */
	private void sortSampleButtons(SparseArray<RadioButton> sbMap,
			ArrayList<RadioButton> sbList) {
		if (sbMap == null || sbList == null) {
			return;
		}
		int keys[] = new int[sbMap.size()];
		for (int i = 0; i < sbMap.size(); i++) {
			keys[i] = sbMap.keyAt(i);
		}
		sbList.clear();
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			sbList.add(sbMap.get(keys[i]));
		}
	}
	
	/**
	 * Builds the sound dialog. The 44100 Hz button always comes first, followed by one button per
	 * other supported rate in ascending order, laid out four per row.
	 */
	private void setupSoundViewsInner(View view) {
		CheckBox recCheckBox = (CheckBox) view.findViewById(
				R.id.check_sound_rec);
		final CheckBox checkNoiseReduction = (CheckBox) view.findViewById(
				R.id.check_sound_noise_reduction);
		RadioGroup rateGroup = (RadioGroup) view.findViewById(
				R.id.radio_sample_rate_group);
		final TextView sampleRateText = (TextView) view.findViewById(
				R.id.text_sample_rate);
		final ArrayList<RadioButton> sampleBtnList =
				new ArrayList<RadioButton>();
		SparseArray<RadioButton> sampleBtnMap =
				new SparseArray<RadioButton>();
		// The buttons sit in separate row RadioGroups, and a RadioGroup keeps only one button
		// checked within itself. So this listener unchecks all other buttons itself, then stores
		// and saves the chosen rate.
		View.OnClickListener sampleBtnCL =
				new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            int id = v.getId();
		            int sz = sampleBtnList.size();
		            for (int i = 0; i < sz; ++i) {
		                RadioButton sampleBtn = sampleBtnList.get(i);
		                boolean checked = (id == sampleBtn.getId());
		                sampleBtn.setChecked(checked);
		            }
		            int rate = 44100;
		            if (id == R.id.ids_sample_rate_8000) {
		                rate = 8000;
		            } else if (id == R.id.ids_sample_rate_11025) {
		                rate = 11025;
		            } else if (id == R.id.ids_sample_rate_16000) {
		                rate = 16000;
		            } else if (id == R.id.ids_sample_rate_22050) {
		                rate = 22050;
		            } else if (id == R.id.ids_sample_rate_24000) {
		                rate = 24000;
		            } else if (id == R.id.ids_sample_rate_32000) {
		                rate = 32000;
		            } else if (id == R.id.ids_sample_rate_48000) {
		                rate = 48000;
		            }
		            controller.setSampleRate(rate);
		            controller.saveSettings();
		        }
		 	};
		Set<String> sampleRateList = controller.getSampleRates();
		int curRate = controller.getSampleRate();
		// The 44100 button is created whatever rates the controller reports.
		RadioButton btn44100 = new RadioButton(this);
		btn44100.setText(R.string.sample_rate_44100);
		btn44100.setId(R.id.ids_sample_rate_44100);
		btn44100.setVisibility(View.VISIBLE);
		btn44100.setOnClickListener(sampleBtnCL);
		btn44100.setChecked(false);
		if (curRate == 44100) {
			btn44100.setChecked(true);
		}
		if (sampleRateList != null) {
			Iterator<String> ite = sampleRateList.iterator();
			while (ite.hasNext()) {
				RadioButton btn = new RadioButton(this);
				String val = ite.next();
				int intVal = parseSampleRate(val);
				String text = sampleRateToLabel(intVal);
				// Rates with no known label or button id, and 44100 itself, are skipped. A
				// repeated rate replaces the earlier button in the map.
				if (text == null) {
					continue;
				}
				int bid = sampleRateToResId(intVal);
				if (bid == 0 || bid == R.id.ids_sample_rate_44100) {
					continue;
				}
				btn.setText(text);
				btn.setId(bid);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(sampleBtnCL);
				if (intVal == curRate) {
					btn.setChecked(true);
				} else {
					btn.setChecked(false);
				}
				sampleBtnMap.put(intVal, btn);
			}
		}
		sortSampleButtons(sampleBtnMap, sampleBtnList);
		// Inserted after sorting so it stays first.
		sampleBtnList.add(0, btn44100);
		boolean soundRecEnable = false;
		if (recCheckBox != null) {
			recCheckBox.setChecked(controller.isRecordSound());
			if (controller.isRecordSound()) {
				soundRecEnable = true;
			}
			// Sound recording cannot be toggled during a recording, and the rate controls stay
			// disabled then.
			if (controller.isRecording()) {
				recCheckBox.setEnabled(false);
				soundRecEnable = false;
			} else {
				recCheckBox.setEnabled(true);
			}
			recCheckBox.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(
						CompoundButton buttonView, boolean arg) {
					// On a real change, the new value is stored and applied. If applying fails,
					// the box and the stored value go back, and the rate controls follow the
					// resulting state.
					if (controller.isRecordSound() != arg) {
						controller.setRecordSound(arg);
						boolean ok = true;
						try {
							if (!applySoundRecording()) {
								buttonView.setChecked(!controller.isRecordSound());
								ok = false;
							}
						} catch (UsbException uex) {
							reportError(uex);
							ok = false;
						}
						if (!ok) {
							controller.setRecordSound(!controller.isRecordSound());
						}
						sampleRateText.setEnabled(controller.isRecordSound());
						checkNoiseReduction.setEnabled(controller.isRecordSound());
						for (int i = 0; i < sampleBtnList.size(); ++i) {
							RadioButton btn = sampleBtnList.get(i);
							btn.setEnabled(controller.isRecordSound());
						}
					}
				}
			});
		}
		if (checkNoiseReduction != null) {
			// Noise reduction can be changed only while sound recording is on and no recording
			// runs. Its changes are saved at once.
			checkNoiseReduction.setEnabled(soundRecEnable);
			checkNoiseReduction.setChecked(controller.isNoiseReduction());
			checkNoiseReduction.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(
						CompoundButton buttonView, boolean arg) {
					if (controller.isNoiseReduction() != arg) {
						controller.setNoiseReduction(arg);
						controller.saveSettings();
					}
				}
			});
		}
		sampleRateText.setEnabled(soundRecEnable);
		rateGroup.setEnabled(soundRecEnable);
		RadioGroup rg = new RadioGroup(this);
		rg.setEnabled(soundRecEnable);
		rg.setOrientation(RadioGroup.HORIZONTAL);
		rateGroup.addView(rg);
		// Four sample rate buttons per row.
		for (int i = 0; i < sampleBtnList.size(); i++) {
			if ((i % 4) == 0) {
				rg = new RadioGroup(this);
				rg.setEnabled(soundRecEnable);
				rg.setOrientation(RadioGroup.HORIZONTAL);
				rateGroup.addView(rg);
			}
			RadioButton btn = sampleBtnList.get(i);
			btn.setEnabled(soundRecEnable);
			rg.addView(btn);
		}
	}
	
	private void setupSoundDialog(View view) {
		setupSoundViewsInner(view);
	}
	
	/**
	 * Fills the record dialog with the stored color format and the record directory, and wires the
	 * reset and directory buttons.
	 */
	private void setupRecordDialog(View view) {
		RadioButton rbCF;
		VideoEncoder.ColorFormat cf = controller.getColorFormat();
		if (VideoEncoder.ColorFormat.YUV420P == cf) {
			rbCF = (RadioButton) view.findViewById(R.id.radio_rec_format_yuv420p);
		} else if (VideoEncoder.ColorFormat.YVU420SP == cf) {
			rbCF = (RadioButton) view.findViewById(R.id.radio_rec_format_yvu420sp);
		} else {
			rbCF = (RadioButton) view.findViewById(R.id.radio_rec_format_yuv420sp);
		}
		rbCF.setChecked(true);
		Button btn = (Button) view.findViewById(R.id.button_rec_format_reset);
		// Reset only selects the device's own color format. Nothing is stored until Save.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoEncoder.ColorFormat cf = controller.getDeviceColorFormat();
                Dialog dialog = recordDialog.getDialog();
				View recordView = dialog.findViewById(R.id.record);
				RadioButton btn;
				if (VideoEncoder.ColorFormat.YUV420P == cf) {
					btn = (RadioButton) recordView.findViewById(R.id.radio_rec_format_yuv420p);
				} else if (VideoEncoder.ColorFormat.YVU420SP == cf) {
					btn = (RadioButton) recordView.findViewById(R.id.radio_rec_format_yvu420sp);
				} else {
					btn = (RadioButton) recordView.findViewById(R.id.radio_rec_format_yuv420sp);	
				}
				btn.setChecked(true);
			}
		});	
		// A missing record directory is created. If the path is still not a directory, browsing
		// starts from the default directory.
		recordDirectory = controller.getRecordDir();
		File file = new File(recordDirectory);
		if (!file.exists()) {
			file.mkdirs();
		}
		if (!file.isDirectory()) {
			recordDirectory = UsbCameraManager.DEFAULT_RECORD_DIR;
		}
		TextView recDir = (TextView) view.findViewById(R.id.text_rec_directory);
		recDir.setText(controller.getRecordDir());
		Button dirBtn = (Button) view.findViewById(R.id.button_rec_directory);
		dirBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (recordDialog != null) {
					Dialog recDialog = recordDialog.getDialog();
					TextView txt = (TextView) recDialog.findViewById(
							R.id.text_rec_dir_def);
					txt.setText(recordDirectory);
				}
				showDirectoryDialog();
			}
		});
	}

	/**
	 * Lists the readable and writable subdirectories of dirPath (the default record directory if
	 * null) in sorted order, after two fixed entries: select-this at 0 and move-up at 1.
	 */
	private void setupDirectorySelect(View view, String dirPath) {
		String path = dirPath == null ? UsbCameraManager.DEFAULT_RECORD_DIR : dirPath;
		File[] files = new File(path).listFiles();
		ArrayList<String> dirList = new ArrayList<String>();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && f.canRead() && f.canWrite()) {
					dirList.add(f.getName());
				}
			}
		}
		Collections.sort(dirList);
		dirList.add(0, getString(R.string.select_this));
		dirList.add(1, getString(R.string.moveup));
		String[] dirArray = dirList.toArray(new String[0]);
		ArrayAdapter<String> dirSelect =
				new ArrayAdapter<String>(
						getApplicationContext(),
						android.R.layout.simple_list_item_1,
						dirArray);
		ListView listView =
				(ListView) view.findViewById(R.id.dir_select);
		listView.setAdapter(dirSelect);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
					case 0:
						// Select-this is passed to the dialog as a button click at position 0, and
						// the field is cleared.
						directoryDialog.dispatchButtonClick(position);
						directoryDialog = null;
						break;
					// Move-up strips the last character and then everything from the last "/", so
					// "/a/b/c" and "/a/b/c/" both give "/a/b". Moving above the external storage
					// root is refused with a toast.
					case 1:
						if (recordDirectory.equals(
								Environment.getExternalStorageDirectory().getPath())) {
							showToastId(R.string.alert_message_cannotmove, 0);
						} else {
							String tempStr = recordDirectory.substring(
									0, recordDirectory.length() - 1);
							tempStr = tempStr.substring(
									0, tempStr.lastIndexOf("/"));
							recordDirectory = tempStr;
							dismissDialog(directoryDialog);
							showDirectoryDialog();
						}
						break;
					default:
						// Any other entry descends into that folder and reopens the browser there.
						ListView lv = (ListView) parent;
						String subPath = (String) lv.getItemAtPosition(position);
						recordDirectory = recordDirectory + "/" + subPath;
						dismissDialog(directoryDialog);
						showDirectoryDialog();
						break;
				}
			}
		});
	}	

	@Override
	public void onDialogStart(Dialog dialog, Bundle param) {
		int layoutId = param.getInt("view_id");
		if (R.layout.camterm == layoutId) {
			dialog.getWindow().setFlags(0,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.gravity = Gravity.RIGHT;
			float density = getResources().getDisplayMetrics().density;
			params.width = (int) (400 * density);
			dialog.getWindow().setAttributes(params);
		}
	}
	 
	@Override
	public void onDialogNeutralClick(String tag, Bundle arg, int which) {
		int layoutId = arg.getInt("view_id");
		// The neutral button of the directory browser opens the new-folder dialog.
		if (R.layout.dirselect == layoutId && directoryDialog != null) {
			showNewDirectoryDialog();
		}
	}

	/**
	 * Once a frame has been drawn, starts the needed audio source. The UAC stream starts when
	 * isUacMic() is true, sound is recorded or played, and hasAudioFunc() is false. The host mic
	 * starts when recording sound without isUacMic() and none is running. Returns false only if
	 * startAudio fails. Settings are saved otherwise, including before any frame.
	 */
	private boolean applySoundRecording() throws UsbException {
		if (frameReady) {
			if (controller.isUacMic()
					&& (controller.isRecordSound()
							|| controller.isSoundOn())
					&& !controller.hasAudioFunc()) {
				if (!controller.startAudio(0)) {
					UsbCameraManager.logInfo("error startUacInStream");
					return false;
				}
			} else if (!controller.isUacMic()
					&& controller.isRecordSound()
					&& !controller.hasHostMic()) {
				controller.startHostMic();
			}
		}
		controller.saveSettings();
		return true;
	}
	
	@Override
	public Context getAppContext() {
		return getApplicationContext();
	}
	
	@Override
	public ContextWrapper getContextWrapper() {
		return this;
	}

	/**
	 * Called from the frame callbacks. Only the first frame after a reset sends MSG_REFRESH_MENU.
	 * It waits up to 32 sleeps of 10 ms (about 320 ms) for uiHandler; if none appears, frameReady
	 * stays true but no refresh is sent.
	 */
	private void markFrameReady() {
		if (!frameReady) {
			frameReady = true;
			int retry = 0;
			while (uiHandler == null) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
				if (retry > 30) {
					return;
				}
				retry++;
			}
			Message message = Message.obtain();
			message.what = MSG_REFRESH_MENU;
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * Per-camera frames are drawn straight into the texture of cameraIndex. They are skipped while
	 * the surface is not ready, a change runs, or delayed mode is on.
	 */
	@Override
	public void onCameraFrameReceived(UvcCallback.FrameBuffer data, int cameraIndex) {
		if (glView != null && glView.isSurfaceReady()
				&& !controller.isChanging() && !controller.isBackground()) {
			if (logoPending) {
				logoPending = false;
				showShutterLogo();
			}
			glView.drawCameraFrame(data.getData(), cameraIndex);
			markFrameReady();
		}
	}
	
	/**
	 * Single-stream frames take one of three paths. They are drawn at once when live or when not
	 * delayed. In delayed mode they are queued with their arrival time for RenderThread. While
	 * recording, every 150th frame checks free space.
	 */
	@Override
	public void onFrameReceived(byte[] frameBuffer) {
		if (glView == null || !glView.isSurfaceReady() || frameBuffer == null
				|| controller.isChanging()) {
			return;
		}
		if (controller.isLiveConnected()) {
			if (logoPending) {
				logoPending = false;
				showShutterLogo();
			}
			glView.drawFrame(frameBuffer);
			markFrameReady();
			if (controller.isRecording()
					&& controller.getFrameCount() % 150 == 0) {
				showCapacityStop();
			}
		} else if (!controller.isBackground()) {
			if (logoPending) {
				logoPending = false;
				showShutterLogo();
			}
			glView.drawFrame(frameBuffer);
			markFrameReady();
			if (controller.isRecording() 
					&& controller.getFrameCount() % 150 == 0) {
				showCapacityStop();
			}
		} else if (controller.getCaptureQueue() != null) {
			// The arrival time is what RenderThread adds the delay to before drawing.
			markFrameReady();
			controller.getCaptureQueue().addFrame(frameBuffer,
					frameBuffer.length, System.currentTimeMillis());
		}
	}
	
    @Override
	public void setPreviewSize(int previewWidth, int previewHeight,
			int textureWidth, int textureHeight) {
    	glView.setImageSize(previewWidth, previewHeight, textureWidth, textureHeight);
    }

	/**
	 * Called when a stream is up. It starts the overlay thread if none runs and marks the stream
	 * as started. With a live handler, it also dismisses the progress dialog, clears the pause and
	 * switch flags, and refreshes the menu.
	 */
	@Override
	public void setStreaming(boolean surfaceRecycled) throws UsbException {
		if (overlayEnabled && overlayThread == null) {
			overlayThread = new OverlayThread();
			overlayThread.start();
		}
		controller.openCameraSettings();
		streamStarted = true;
		if (uiHandler != null) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			if (controller.isPaused()) {
				// Clearing pause ends the suspended state that toggleDualScreen set.
				controller.setPaused(false);
			}
			updateValidTextureLength();
			if (controller.isSwitching()) {
				controller.setSwitching(false);
			}
			Message msg = Message.obtain();
			msg.what = MSG_REFRESH_MENU;
			uiHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void reportError(Throwable e) {
		// Uses the exception message, or "error: " plus the class name when the message is empty.
		String msg = e.getMessage();
		if (msg == null || msg.length() == 0) {
			msg = "error: " + e.getClass().getName();
		}
		showAlertMessage(msg);
	}
	
    /**
     * Replaces any showing message dialog. Null text shows nothing, and exceptions while showing
     * are ignored.
     */
    private void showAlertMessage(String msg) {
        if (msg != null) {
			try {
	            Bundle bundle = new Bundle();
            	dismissDialog(messageDialog);
				messageDialog = new MessageDialogFragment();
				messageDialog.setHostContext(this);
				bundle.putInt(KEY_DIALOG_ID, 0);
	            bundle.putString(KEY_DIALOG_MSG, msg);
				messageDialog.setArguments(bundle);
				messageDialog.show(getFragmentManager(), "alert");
			} catch (Exception e) {
			}
        }
    }
	
	private void showToastText(String s, int length) {
		Toast.makeText(this, s, length).show();
	}
	
	@Override
	public void showMessage(String msg, int length) {
		if (uiHandler != null && msg != null) {
			Message message = Message.obtain();
			message.what = MSG_SHOW_TOAST;
			message.arg1 = NO_VALUE;
			message.arg2 = length;
	        Bundle bundle = new Bundle();
	        bundle.putString(EXTRA_TOAST_PARAMETER, msg);
	        message.setData(bundle);
			uiHandler.sendMessage(message);
		}
	}
	
	/**
	 * In delayed mode a new RenderThread drains the queue. The progress dialog from a change is
	 * dismissed and fullscreen is applied again.
	 */
	@Override
	public void startCapture() {
		if (controller.isBackground()) {
			renderThread = new RenderThread();
			renderThread.start();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		if (controller.isMenuHidden()) {
			enterFullscreen();
		}
	}

	@Override
	public void stopCapture() {
		if (renderThread != null) {
			renderThread.interrupt();
			renderThread = null;
		}
	}

	@Override
	public void postMessage(Message message) {
		if (uiHandler != null) {
			if (message.what == MSG_FINISH && message.arg1 != NO_VALUE) {
				pendingErrorStringId = message.arg1;
			}
			uiHandler.sendMessage(message);
		}
	}
	
	@Override
	public void onPictureSaved() {
		sendPlayShutterMessage();
		showToastId(R.string.finish_takepicture, 0,
				controller.getPictureDir());
		if (controller.isPictureMode()) {
			finish();
		}
	}

	@Override
	public void onDevicesReleased() {
		// Clearing frameReady hides the items that need a drawn frame at the next refresh.
		frameReady = false;
	}
	
	@Override
	public void onUsbDisconnected() {
		// A disconnect also refreshes the menu at once, so the camera items hide right away.
		frameReady = false;
		if (uiHandler != null) {
			Message message = Message.obtain();
			message.what = MSG_REFRESH_MENU;
			uiHandler.sendMessage(message);
		}
	}

	@Override
	public void onUsbConnected() {
		noOpHook();
	}

	/**
	 * Positions a logo right of the screen centre, on the main thread. The offset is width/2 + 50
	 * x logoPow x logoScale, where logoPow is 2 on screens wider than 2500 px and 1 otherwise.
	 * 1920 px gives 1010 and 2560 px gives 1380. HD MJPEG formats use the right logo, others the
	 * left.
	 */
	private void showShutterLogo() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				WindowManager windowManager = 
						(WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Point point = new Point();
				windowManager.getDefaultDisplay().getSize(point);
				int deviceWidth = point.x;
				int logoPow = 1;
				if (deviceWidth > 2500) {
					logoPow = 2;
				}
				int translatedSize = (deviceWidth / 2) + LOGO_OFFSET_PX * logoPow * logoScale;
				logoLeft.setVisibility(View.GONE);
				logoRight.setVisibility(View.GONE);
				int formatId = controller.getFormatId();
				if (R.id.menu_mjpeg_hd2 == formatId
						|| R.id.menu_mjpeg_hd3 == formatId) {
					logoRight.setTranslationX(translatedSize);
					logoRight.setTranslationY(logoScale * 40);
					logoRight.setVisibility(View.VISIBLE);
				} else {
					logoLeft.setTranslationX(translatedSize);
					logoLeft.setTranslationY(logoScale * 40);
					logoLeft.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Checked on the frame thread. Stopping is posted to the main thread with a capacity toast.
	 */
	private void showCapacityStop() {
		if (!controller.hasEnoughSpace()) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					stopRecordingWithMessage(R.string.stop_recording_capacity);
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		if (controller.isMenuHidden()
				&& view == glView && !isTutorialBuild()) {
			setFullscreen(false);
		}
		if (!scaling && controller.isOnePushSupported()) {
			long time = System.currentTimeMillis();
			if (time - lastScaleEndTime > 1000) {
				controller.runOnePush();
			}
		}
	}

	/** Passes activity results to the billing helper. */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		UsbCameraManager.logInfo("onActivityResult");
		// The billing helper is offered the result first, such as the one for request code 2901
		// from startBillingPurchase. Results it does not handle go to the framework. With no
		// helper, nothing is passed on.
		if ((billingHelper != null)
				&& !billingHelper.handleActivityResult(
				requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Stores the flag in the controller, then updates the GL view, the transparent menu and the
	 * window to match.
	 */
	private void setFullscreen(boolean fullscreen) {
		if (fullscreen) {
			controller.setMenuHidden(true);
		} else {
			controller.setMenuHidden(false);
		}
		glView.setFullScreen(controller.isMenuHidden());
		if (isTutorialBuild()) {
			transparentMenu.setFullscreen(controller.isMenuHidden());
		}
		if (fullscreen) {
			enterFullscreen();
		} else {
			exitFullscreen();
		}
	}

	/**
	 * Toggles the dual-screen mode and restarts the capture
	 * behind a progress dialog.
	 */	
	private void toggleDualScreen() {
		// The pause flag is set first, which keeps isSuspended true and the camera items hidden
		// until setStreaming clears it.
		controller.setPaused(true);		
		controller.setStereoCamera(!controller.isStereoCamera());
		controller.cancelStart();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_moment));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		updateValidTextureLength();
		glView.drawFrame(null);
		startStreaming();
	}

	/**
	 * Switches to the other camera and restarts the capture
	 * behind a progress dialog.
	 */
	private void toggleSwitchCamera() {
		// The switching flag hides camera items until setStreaming clears it.
		controller.setSwitching(true);
		controller.cancelStart();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_moment));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		glView.drawFrame(null);
		startStreaming();
	}
	
	/**
	 * The second texture is used only in stereo mode with at least two devices.
	 */
	private void updateValidTextureLength() {
		int len = 1;
		if (controller.isStereoCamera()
				&& controller.getDeviceCount() >= 2) {
			len = 2;
		}
		glView.setValidTextureLength(len);
	}
	
	/**
	 *  Stops the current capture and starts a new one with the
	 *  currently selected format. Displays the progress dialog
	 *  during the transition.
	 */
	private void restartForFormatChange() {
		// Cancels the pending start and clears the picture before restarting, the same sequence
		// the other change paths use.
		controller.cancelStart();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_moment));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		glView.drawFrame(null);
		startStreaming();
	}

	/** Checks the developer payload of a purchase. */
	private boolean isValidPurchase(Purchase purchase) {
		// Accepts a purchase only if its developer payload equals PayloadUtil.buildPayload(0), the
		// same payload startBillingPurchase sends.
		String payload = purchase.getDeveloperPayload();
		return	(payload != null)
				&& payload.equals(PayloadUtil.buildPayload(0));
	}
    
    private void startBillingPurchase() {	
		if (billingHelper != null) {
			String payload = PayloadUtil.buildPayload(0);
			// Request code 2901 comes back through onActivityResult to the helper. The result
			// arrives in purchaseListener.
			billingHelper.launchPurchaseFlow(
					this, "iftcam_regular", 2901, purchaseListener, payload);
		}
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (controller.isOnePushSupported()) {
			float scale = detector.getScaleFactor();
			if (scale > 1.0f) {
				controller.zoomStep(true);
			} else if (scale < 1.0f) {
				controller.zoomStep(false);
			}
		}
		return true;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		scaling = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		scaling = false;
		lastScaleEndTime = System.currentTimeMillis();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result;
		if (isTutorialBuild()) {
			result = handleViewTouch(v, event);
		} else {
			scaleDetector.onTouchEvent(event);
			super.onTouchEvent(event);
			result = false;
			if (result) {
				v.performClick();
			}
			if (controller.isOwliftDevice()) {
				recordTouchPoint(event);
			}
		}
		return result;
	}

	/**
	 * Only a press (ACTION_DOWN) while mark 2 is on is mapped from view to frame coordinates and
	 * stored.
	 */
	private void recordTouchPoint(MotionEvent event) {
		if (controller.isOwliftMarkSet(2)
				&& (MotionEvent.ACTION_MASK & event.getAction())
					== MotionEvent.ACTION_DOWN) {
			int[] xy = new int[2];
			glView.toImagePoint(event.getX(), event.getY(),
					controller.getFrameWidth(), controller.getFrameHeight(), xy);	
			controller.setOwliftMarkPoint(xy[0], xy[1]);
		}
	}

	/**
	 * One finger goes to the gesture detector, several fingers to the pinch detector. An
	 * unconsumed event goes on to the activity.
	 */
	private boolean handleViewTouch(View v, MotionEvent event) {
		if (event.getPointerCount() == 1 && gestureDetector != null) {
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
		} else {
			scaleDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener =
			new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// In tutorial fullscreen, a confirmed tap selects the current transparent menu item.
			if (controller.isMenuHidden() && isTutorialBuild()
					&& transparentMenu != null
					&& (MotionEvent.ACTION_MASK & e.getAction())
					== MotionEvent.ACTION_DOWN) {
				transparentMenu.selectMenuItem();
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap on an owlift device sets the mark point, as a press does outside
			// tutorial builds.
			if (controller.isOwliftDevice()) {
				recordTouchPoint(e);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1,
				MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			if (transparentMenu != null) {
				if (Math.abs(e1.getY() - e2.getY()) < FLING_HORIZONTAL_MAX_PX
						&& Math.abs(e1.getX() - e2.getX()) > FLING_HORIZONTAL_MIN_PX) {
					if ((e1.getX() - e2.getX()) > FLING_HORIZONTAL_MIN_PX) {
						transparentMenu.navigateMenu(true);
						result = true;
					} else if ((e2.getX() - e1.getX()) > FLING_HORIZONTAL_MIN_PX) {
						transparentMenu.navigateMenu(false);
						result = true;
					}
					controller.setFullscreenMenuType(transparentMenu.getMenuType());
				} else if (Math.abs(e1.getX() - e2.getX()) < FLING_VERTICAL_MAX_PX
						&& Math.abs(e1.getY() - e2.getY()) > FLING_VERTICAL_MIN_PX) {
					if ((e1.getY() - e2.getY()) > FLING_VERTICAL_MIN_PX
							&& !controller.isMenuHidden()) {
						setFullscreen(true);
						result = true;
					} else if ((e2.getY() - e1.getY()) > FLING_VERTICAL_MIN_PX
							&& controller.isMenuHidden()) {
						setFullscreen(false);
						result = true;
					}
				}
			}
			return result;
		}
	};
	
	MenuItem getVideoMenuItem() {
		return videoMenuItem;
	}
	
	MenuItem getPictureMenuItem() {
		return pictureMenuItem;
	}
	
	MenuItem getOtherSettingsMenuItem() {
		return otherSettingsMenuItem;
	}

	MenuItem getOwliftMenuItem() {
		return owliftSettingsMenuItem;
	}

	/** Accepts only ASCII letters and digits. */
	private static class AlphanumericFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// The whole inserted chunk is dropped if any character is not an ASCII letter or
			// digit. Typing "ab1" is kept; pasting "a@b" inserts nothing. Deletions still work,
			// since an empty source is returned as "" anyway.
			return !source.toString().matches("^[a-zA-Z0-9]+$") ? "" : source;
		}
	}
	
	/**
	 * Alert that shows KEY_DIALOG_MSG under an app title. hostContext, set before show, picks the
	 * title.
	 */
	public static class MessageDialogFragment extends DialogFragment {
		private Context hostContext;
		
		public void setHostContext(Context context) {
			hostContext = context;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(getActivity());
			boolean isBigc = false;
			// Under the BIGC_PACKAGE package name the title comes from title_bigc. Otherwise the
			// build decides between the two app names.
			if (hostContext != null
					&& hostContext.getPackageName().equals(BIGC_PACKAGE)) {
				isBigc = true;
			}
			if (isBigc) {
				builder.setTitle(R.string.title_bigc);
			} else if (isOwliftBuild()) {
				builder.setTitle(getText(R.string.app_name_owlift));
			} else {
				builder.setTitle(getText(R.string.app_name));
			}
			Bundle args = getArguments();
			int id = args.getInt(KEY_DIALOG_ID);
			String msg = args.getString(KEY_DIALOG_MSG);
			// Only id 0 carries a message. Any other id shows a title only.
			switch (id) {
			case 0:
				builder.setMessage(msg);
				break;
			}
			return builder.create();
		}
	}
	
    /**
     * Once a second, asks the main thread to redraw the overlay while the first UVC callback is
     * streaming and a frame has been drawn. It ends on stopRequested or an interrupt.
     */
    class OverlayThread extends Thread {
    	/**
    	 * Volatile, so the flag set on the main thread is seen by the loop.
    	 */
    	private volatile boolean stopRequested;
    	
    	public OverlayThread() {
    	}
    	
		@Override
		public void run() {
			while (!stopRequested) {
				UvcCallback uvcCallback =
						controller.getFuncs()[0];
				if (uvcCallback != null && uvcCallback.isStreaming()
						&& frameReady) {
					overlayHandler.post(new Runnable() {
						@Override
						public void run() {
							overlayView.invalidate();
						}
					});
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
    }

	/**
	 * Draws the trial countdown, the recording label and the recording file name over the picture.
	 */
	class OverlayView extends View {
		private Paint whitePaint = new Paint();
		private Paint redPaint = new Paint();
		private StringBuilder textBuffer = new StringBuilder(256);
		private float textScale = 1.0f;
		private DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		public OverlayView(Context context) {
			super(context);
			textScale = displayMetrics.scaledDensity;
			whitePaint.setColor(0xffffffff);
			redPaint.setColor(0xffff0000);
			// Text is 16 sp if more than 60 such widths fit across the screen, otherwise 12 sp.
			// 1080 px at scaledDensity 3 gives 22.5, so 12; 2560 px at 2 gives 80, so 16.
			if (displayMetrics.widthPixels / (textScale * 16) > 60) {
				whitePaint.setTextSize(textScale * 16);
				redPaint.setTextSize(textScale * 16);
			} else {
				whitePaint.setTextSize(textScale * 12);
				redPaint.setTextSize(textScale * 12);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn while not capturing or while in fullscreen.
			if (controller.isCapturing()
					&& !controller.isMenuHidden()) {
				UvcCallback uvcCallback =
						controller.getFuncs()[0];
				UvcCallback.Format frameFormat =
						controller.getFormat();
				controller.getEncType();
				textBuffer.delete(0, textBuffer.length());
				int posX = 5 * logoScale;
				int posY = 20 * logoScale;
				Paint.FontMetricsInt fontMetrics = whitePaint.getFontMetricsInt();
				// Horizontal gap for the recording label, starting at 1/25 of the screen width.
				int trialX = displayMetrics.widthPixels / 25;
				// Using the font's top as the baseline places the text's top at the view's top
				// edge.
				int playbackRecX = Math.abs(fontMetrics.top);
				if (controller.isTrialMode()) {
					long currentTimeMillis = System.currentTimeMillis();
					long startTimeMillis = controller.getFirstStartTime();
					long diffTimeMillis = currentTimeMillis - startTimeMillis;
					// Remaining seconds are 60 minus the whole seconds since the first start, so
					// 45.5 s elapsed shows 15. At 61 s the result is -1, which sets the timeout
					// toast for onPause and finishes the activity.
					long trialTime = TRIAL_TIMEOUT_SECONDS - (diffTimeMillis / 1000);
					if (trialTime < 0) {
						pendingErrorStringId = R.string.trial_timeout;
						MainActivity.this.finish();
						return;
					}
					textBuffer.append(MainActivity.this.getString(R.string.remaining_time) 
							+ " " + trialTime);
					canvas.drawText(textBuffer.toString(), posX, playbackRecX, whitePaint);
				}
				if (frameFormat != null) {
					textBuffer.delete(0, textBuffer.length());
	
					if (controller.isRecording()) {
						textBuffer.append(" " + MainActivity.this.getString(R.string.record_string));
					}
					if (textBuffer.length() > 0) {
						if (controller.isTrialMode()) {
							// With the trial line shown, the recording label moves right by 1.3
							// times its own width; a 100 px label moves 130 px.
							trialX += whitePaint.measureText(textBuffer.toString()) * 1.3;
						}
						canvas.drawText(textBuffer.toString(), posX + trialX, playbackRecX, redPaint);
						if (controller.getRecordingFile() != null) {
							// The file name starts past the label at its character count times the
							// text size, an estimate that needs no measuring.
							canvas.drawText(controller.getRecordingFile(),
									posX + trialX + (textBuffer.length() * redPaint.getTextSize()),
									playbackRecX, whitePaint);
						}
					}
				}
			}
		}		
	}
	
	/** Handles the result of the inventory query. */
	BillingHelper.InventoryListener
			inventoryListener = new BillingHelper.InventoryListener() {
		// On success, the regular flag is set from a valid "iftcam_regular" purchase and the
		// purchase check is marked done, which lets the purchase item appear for non-regular
		// users. On failure, only the regular flag is cleared.
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			boolean ret = false;
			UsbCameraManager.logInfo("Query inventory finished.");
			if (billingHelper != null && !result.isFailure()) {
				UsbCameraManager.logInfo("Query inventory was successful.");
				Purchase purchase =
						inventory.getPurchase("iftcam_regular");
				if (purchase != null
						&& isValidPurchase(purchase)) {
					ret = true;
				}
				controller.checkRegularUser(ret);
				controller.setCheckPurchase(true);
			} else {
				controller.checkRegularUser(false);
				UsbCameraManager.logInfo("Failure and regular "
						+ controller.isRegularUser() + " " + result.getMessage());
			}
		}
	};

	/** Gets called when a billing purchase is done. */	
	BillingHelper.PurchaseListener
			purchaseListener = new BillingHelper.PurchaseListener() {
	    @Override
	    public void onPurchaseFinished(BillingResult result, Purchase info) {
	    	UsbCameraManager.logInfo("Purchase finished");
			if (billingHelper == null) {
				return;
			}
			if (result.isFailure()) {
				UsbCameraManager.logInfo("Purchase purchase failure. " + result);
				showAlertMessage(getString(R.string.failure_purchase) + result);
				return;
			}
			if (!isValidPurchase(info)) {
				UsbCameraManager.logInfo("Purchase purchase failure. error verify " + info);
				showAlertMessage(getString(R.string.failure_verify_purchase));
				return;
			}
			UsbCameraManager.logInfo("Purchase successful.");
			if (info.getSku().equals("iftcam_regular")) {
				UsbCameraManager.logInfo("Purchase regular product.");
				controller.checkRegularUser(true);
				showToastId(R.string.complete_purchase, 0);
			}
		}
	};

}
