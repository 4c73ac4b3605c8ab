/*
 * Keeps one shared camera controller that opens USB video cameras and a USB or phone microphone,
 * picks a stream format from saved preferences and the formats the camera reports, and passes
 * frames to the attached UsbCameraHost. The host calls attach and then resume; resume loads
 * settings and queues a StartTask, whose background doStart opens the devices, picks the format
 * and starts the streams while holding CAMERA_LOCK. teardown undoes this under the same lock.
 * Frame and audio callbacks run off the UI thread and read shared fields such as view, recording
 * and pictureRequested. Recording, snapshots, the live server link and thermal rendering all work
 * from this state and the statusFlags bits.
 */
package telvezo.app.usbcamera;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import telvezo.app.usbcamera.db.BillingTermDatabase;
import telvezo.app.usbcamera.dialog.ControlSettingsDialog;
import telvezo.owlift.OwliftInfo;
import telvezo.usb.AudioCapture;
import telvezo.usb.ErrorCode;
import telvezo.usb.FileRecorder;
import telvezo.usb.MediaType;
import telvezo.usb.UsbAudioInterface;
import telvezo.usb.UsbDevice;
import telvezo.usb.UsbException;
import telvezo.usb.UsbHelper;
import telvezo.usb.UsbInterface;
import telvezo.usb.UsbLogin;
import telvezo.usb.UsbUtil;
import telvezo.usb.UvcCallback;
import telvezo.mediastream.AudioOutputChannel;
import telvezo.mediastream.FrameCallback;
import telvezo.mediastream.MediaSession;
import telvezo.mediastream.MjpegStream;
import telvezo.mediastream.VideoFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsbCameraManager {

    static final String TAG = "USBCamera";
    /**
     * While false, logInfo returns before logging, so every trace message in this class is
     * dropped; the flag is a compile-time constant.
     */
    static final boolean ENABLE_TRACE = false;
    /**
     * While false, logException drops both message and stack trace; logExceptionFlag, logErrorFlag
     * and logError log whatever this flag says.
     */
    static final boolean ENABLE_DUMP = false;
    
    static final int VALUE_ONE_ALT = 1;
    /**
     * Vendor and product id pair that gets special handling in two places: doStart raises its
     * bandwidth level for frames wider than VGA or intervals longer than 666666, and chooseFormat
     * picks the 333333 VGA entry when no 666666 VGA MJPEG format is listed.
     */
    static final int QUIRK_VID = 7263;
    static final int QUIRK_PID = 16;
    /**
     * Product id whose video function gets UsbHelper.readJpegErrors called on it in
     * openVideoDevices.
     */
    static final int JPEG_QUIRK_PID = 0x2a34;
    static final int VALUE_ONE = 1;
    static final int VALUE_TWO = 2;
    static final int SPECIAL_PID = 2901; 
    /**
     * Key under which checkRegularUser records a purchase time in BillingTermDatabase and later
     * reads its expiry back.
     */
    static final String REGULAR_USER_KEY = "iftcam_regular";
    static final String DEFAULT_SERVER_ADDR = "192.168.0.1"; 
    static final int VALUE_ZERO = 0;
    static final int VALUE_TWO_ALT = 2;

    static void logInfo(String msg) {
        if (!ENABLE_TRACE) {
            return;
        }
        Log.i(TAG, msg);
    }

    /**
     * Marks a control value as unset: loadDeviceSettings returns it for missing keys, and
     * saveDeviceSettings writes a value only when it is above this.
     */
    private static final long NO_VALUE_LONG = -999999L;
    /**
     * Pan and tilt limits, each packed into one long by ControlSettingsDialog.packPanTilt.
     * saveDeviceSettings keeps a pan-tilt value only when it lies between the packed minimum and
     * maximum, and loadDeviceSettings uses the packed minimum as its default.
     */
    private static final int PAN_TILT_MAX = 648000;
    private static final int PAN_TILT_MIN = -648000;
    
    /**
     * Rates that initSampleRates probes with AudioRecord.getMinBufferSize; a rate joins the
     * offered list only when the probe returns a positive size.
     */
    private static final int[] SAMPLE_RATES = new int[] {
        8000, 11025, 16000, 22050, 24000, 32000, 44100, 48000
    };

    /**
     * Serves as the default saved rate, as the single list entry when no probe succeeds, and as
     * the first rate pickAudioConfig looks for in the USB microphone's configurations.
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * Channel count and encoding that startHostMic passes to AudioCapture.start along with the
     * saved sample rate.
     */
    private static final int CHANNEL_COUNT = 2;
    private static final int DEFAULT_ENCODING = 2;

    /**
     * Every setting lives in this one SharedPreferences file, which is always opened with mode 0
     * (Context.MODE_PRIVATE).
     */
    private static final String DEFAULT_PREFS_NAME = "default";
    /**
     * Preference keys. loadSettings and saveSettings must use the same key for each field, because
     * a key that is written under one name and read under another quietly falls back to the
     * default.
     */
    private static final String KEY_FORMAT_ID = "formatId";
    private static final String KEY_VENDOR_ID = "vendorId";
    private static final String KEY_PRODUCT_ID = "productId";
    private static final String KEY_SOUND_ON = "soundON";
    private static final String KEY_FLIP_LR = "fliplr";
    private static final String KEY_FLIP_UD = "flipud";
    private static final String KEY_FLIP_SETTINGS = "flipsettings";
    private static final String KEY_UAC_MIC = "isUacMic";
    private static final String KEY_MIC_VOLUME = "micVol";
    private static final String KEY_IS_USE_DELAY = "isUseDelay";
    private static final String KEY_DELAY_SEC = "delaysec";
    private static final String KEY_STEREO_CAMERA = "stereocamera";
    private static final String KEY_MENU_HIDE = "menuhide";
    private static final String KEY_VARCAM_USE = "varcamuse";
    /**
     * Vendor and product id of the camera the per-control values were saved for;
     * loadDeviceSettings ignores the saved controls when these differ from the open camera.
     */
    private static final String KEY_SETTINGS_VID = "settingsVID";
    private static final String KEY_SETTINGS_PID = "settingsPID";
    private static final String KEY_RECORD_SOUND = "recSound";
    private static final String KEY_NOISE_REDUCTION = "noisereduction";
    private static final String KEY_SAMPLERATE = "samplerate";
    private static final String KEY_SAMPLERATE_LIST = "sampleratelist";
    private static final String KEY_STREAM_FRATE = "strmfrate";
    private static final String KEY_PAYLOAD_PRIORITY = "payloadpriority";
    private static final String KEY_SERVER_ADDR = "serverAddr";
    private static final String KEY_SCAN_RANGE = "fcbscanrange";
    private static final String KEY_ADJACENT_SCAN = "fcbadjacentscan";
    private static final String KEY_STABILIZATION = "fcbstabilization";
    private static final String KEY_FACE_DETECTION = "fcbfacedetection";
    /**
     * Stored as 0 for no override, or 1, 2 or 3 for YUV420P, YVU420SP or YUV420SP; loadSettings
     * and saveSettings use this same mapping.
     */
    private static final String KEY_COLOR_FORMAT = "colorformat";
    private static final String KEY_RECORD_DIR = "recorddirectory";

    /**
     * Thermal rendering settings; loadSettings pushes them into owliftState and saveSettings reads
     * them back from it.
     */
    private static final String OWLIFT_MIN_TEMP_KEY       = "owliftmintemp";
    private static final String OWLIFT_MAX_TEMP_KEY       = "owliftmaxtemp";
    private static final String OWLIFT_TEMP_UNIT_KEY      = "owlifttempunit";
    private static final String OWLIFT_COLOR_TYPE_KEY     = "owliftcolortype";
    private static final String OWLIFT_TEMP_MARK_HIGH_KEY = "owlifttempmarkhigh";
    private static final String OWLIFT_TEMP_MARK_LOW_KEY  = "owlifttempmarklow";
    private static final String OWLIFT_DISP_DATE_KEY            = "owliftdispdate";
    private static final String OWLIFT_TEMP_MARK_POINT_KEY      = "owlifttempmarkpoint";
    /**
     * The mark point coordinates are written only by applyOwliftMarkPoint and not by saveSettings,
     * so they persist only through setOwliftMarkPoint.
     */
    private static final String OWLIFT_TEMP_MARK_X_KEY          = "owlifttempmarkx";
    private static final String OWLIFT_TEMP_MARK_Y_KEY          = "owlifttempmarky";

    private static final String FULLSCREEN_MENU_TYPE_KEY = "fullscreenmenutype";

    /**
     * isFirstStart reads this key and then clears it, so it returns true only once for a given
     * preferences file.
     */
    private static final String FIRST_TUTORIAL_KEY = "firsttutorial";
    
    private static final int WIDTH_VGA = 640;
    private static final int HEIGHT_VGA = 480;
    private static final int WIDTH_HD = 1280;
    private static final int HEIGHT_HD = 720;
    
    /**
     * hasEnoughSpace refuses to start a recording when external storage has fewer free kilobytes
     * than this.
     */
    private static final int MIN_FREE_SPACE_KB = 10000;

    /**
     * Computed once, when the class loads, from the external storage path; it is also the starting
     * value of recordDir and pictureDir.
     */
    static final String DEFAULT_RECORD_DIR = 
            Environment.getExternalStorageDirectory().getPath() + "/DCIM/usbcamera";

    /**
     * Shared instance handed out by getInstance; createInstance replaces it.
     */
    private static UsbCameraManager instance;

    /**
     * Bits of statusFlags, set and cleared only through setStatusFlag. Each is a distinct power of
     * two, so they combine; for example background plus paused is 2 | 8 = 10.
     */
    private static final int FLAG_CHANGING = 1;
    private static final int FLAG_BACKGROUND = 2;
    private static final int FLAG_MENU_HIDDEN = 4;
    private static final int FLAG_PAUSED = 8;
    private static final int FLAG_STEREO = 16;
    private static final int FLAG_SWITCHING = 32;
    
    /**
     * OPTION_ONE and OPTION_TWO also serve as the left-right and up-down bits of flipSettings, and
     * as default values for payloadPriority and adjacentScan.
     */
    private static final int OPTION_NONE = 0;
    private static final int OPTION_ONE = 1;
    private static final int OPTION_TWO = 2;

    private static final int MODE_NONE = 0;
    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;
    private static final int MODE_THREE = 3;

    /**
     * Taken by openUsbHost, doStart's device and stream setup, teardown and attach's activity
     * check, so that a start and a stop do not interleave. It is static, so every instance made by
     * createInstance shares it.
     */
    private static Object CAMERA_LOCK = new Object();
    /**
     * Serialises stopRecording, which can be called from the UI, the low-battery receiver and
     * error callbacks on device threads.
     */
    private static Object RECORD_LOCK = new Object();

    // vendor/product id pairs that are never treated as HD capable
    private static int[][] EXCLUDED_DEVICES = new int[][] {};
    
    private Context context;
    /**
     * Null between detach and the next attach or resume; callbacks check it, and several of them
     * shut the whole manager down when it is missing.
     */
    private UsbCameraHost view;

    /**
     * Set true at the end of doStart's locked block and false at the start of teardown; read
     * through isCapturing.
     */
    private boolean streaming;
    /**
     * Whether MainService is running, as found by attach or changed by startService and
     * stopService; while true, onPause and detach leave capture running.
     */
    private boolean serviceRunning;
    private BroadcastReceiver shutdownReceiver;
    /**
     * Built lazily by buildNotification and then reused for the life of this instance.
     */
    private Notification notification;
    /**
     * Set when a stream starts and again when a recording starts; firstStartTimeMillis is reset
     * only by a reconfigured start or when it is still 0.
     */
    private long startTimeMillis;
    private long firstStartTimeMillis;
    /**
     * Frame queue used while capturing in the background; set by BackgroundTask and cleared by
     * cleanupAfterStop.
     */
    private FrameQueue queue;
    /**
     * Counted by both frame callbacks, and reset by a reconfigured start and by startRecording.
     */
    private int frameCount;
    /**
     * Preview size, which is three times the frame size for the thermal camera. bufWidth and
     * bufHeight are those values padded by roundUpSize to 256, 512, 1024 or 2048.
     */
    private int width;
    private int height;
    private int bufWidth;
    private int bufHeight;

    // camera resources
    private UsbDevice[] devices;
    /**
     * Parallel to devices: slot i holds the video interface of devices[i]. Length is 1, or 2 when
     * the host reported at least two devices with interfaces; a slot may be null.
     */
    private UvcCallback[] uvcFuncs;
    private UsbLogin usbHost;
    private UsbDevice audioDevice;
    private UsbAudioInterface audioFunc;
    /**
     * Format actually streamed, built by chooseFormat and possibly replaced by syncFormat or by
     * the closest device format found in doStart.
     */
    private UvcCallback.Format currentFormat;
    private FileRecorder recorder;
    private telvezo.usb.FormatInfo audioStream;
    /**
     * Plays USB microphone input; created by startUacAudio and released by teardown.
     */
    private UacAudioListener uacListener;
    /**
     * Phone microphone capture, used only when recording sound without the USB microphone.
     */
    private AudioCapture hostMic = null;
    private AudioTrack audioTrack;
    /**
     * Saved USB microphone input volume, 50 by default, reapplied whenever USB audio starts.
     */
    private int micVolume;
    private String recordingFile = null;
    private String recordDir = DEFAULT_RECORD_DIR;
    /**
     * User override of the device's color format; null means the device's own format. saveSettings
     * sets it back to null when it equals the device format.
     */
    private UsbLogin.ColorFormat colorFormat = null;
    private ControlSettingsDialog settingsDialog = null;
    /**
     * Bit set made of the FLAG_ constants.
     */
    private int statusFlags = 0;
    /**
     * Set by requestSnapshot and cleared by savePicture or PictureCallback.onError; while it is
     * set, further snapshot requests are refused.
     */
    private boolean pictureRequested = false;
    /**
     * Billing state maintained by checkRegularUser; trialMode is always the opposite of
     * regularUser after that call.
     */
    private boolean regularUser = false;
    private boolean trialMode = false;
    private boolean checkPurchase = false;
    private BillingTermDatabase regularUserStore = null;

    /**
     * Scan settings handed to UsbHelper.setScanArea by runOnePush; stabilization and faceDetection
     * drive auto exposure and auto white balance after each start.
     */
    private int scanRange = OPTION_NONE;
    private int adjacentScan = OPTION_ONE;
    private boolean stabilization = false;
    private boolean faceDetection = false;
    /**
     * Stops runOnePush from starting a second scan thread while one is still running.
     */
    private boolean onePushRunning = false;
    
    /**
     * Created in attach and nulled in shutdown. The thermal getters and setters, loadSettings and
     * saveSettings all dereference it, so attach must come first.
     */
    private ThermalRenderer owliftState;
    private int fullscreenMenuType;

    /**
     * When true, capture is meant to survive the activity: recording starts MainService, and
     * isStopRequested ignores a finishing activity.
     */
    private boolean keepAlive = false;
    private int formatId;
    private int savedProductId;
    private int savedVendorId;
    /**
     * Target frames per second; doStart turns it into a frame interval of 10000000 / rate, so 30
     * gives 333333 and 15 gives 666666.
     */
    private int streamFrameRate = 30;

    /**
     * Delay option, stored and restored with the other settings.
     */
    private boolean useDelay = false;
    private int delaySec = 5;

    /**
     * Picture mode lets the caller choose the picture file name and folder; outside it,
     * setPictureFile and setPictureDir have no effect.
     */
    private boolean pictureMode = false;
    private String pictureFileName = null;
    private String pictureDir = DEFAULT_RECORD_DIR;

    /**
     * stereoCamera mirrors FLAG_STEREO. cameraIndex is the camera that swapFunctions rotates to
     * the front.
     */
    private boolean stereoCamera = false;
    private int cameraIndex = 0;
    private boolean varcamUse = false;
    
    /**
     * Live server state: liveConnected requests a connection, liveClient is the open session, and
     * liveSession is the server's session id, which is passed back on the next connect.
     */
    private boolean liveConnected = false;
    private String serverAddr = null;
    private int camId = 0;
    private MediaSession liveClient;
    private String liveSession;
    private MjpegStream liveStream;
    private AudioOutputChannel liveConfig;

    /**
     * Progress marker written by StartTask.startInBackground.
     */
    private StartState state = StartState.INIT;
    /**
     * The pending or running start; doStart returns early when this field has been nulled, which
     * is how a start is cancelled.
     */
    private AsyncTask<Integer, Exception, Integer> startTask;
    private AsyncTask<Integer, Exception, Integer> stopTask;

    /**
     * True from StartTask.onPreExecute until onStartDone. VideoFrameCallback stops drawing while
     * it is set, and waitForStart polls it.
     */
    private boolean startingBusy = false;

    /**
     * Lets chooseFormat call syncFormat only for the first format it picks after construction.
     */
    private boolean firstRun = true;

    /**
     * Passed to startStream for non-live streams; background MJPEG capture turns it off.
     */
    private boolean bufferedMode = true;
    /**
     * Bit mask of the flips the user may use: bit 1 is left-right and bit 2 is up-down; the
     * default 1 allows left-right only.
     */
    private int flipSettings = OPTION_ONE;
    private boolean flipLR;
    private boolean flipUD;
    /**
     * Ticked by both frame callbacks and reset on every reconfigured start.
     */
    private FpsCounter frameRateCounter = new FpsCounter();

    /**
     * A value of 1 makes chooseFormat choose the uncompressed menu entry whenever it has to pick a
     * default.
     */
    private int payloadPriority = OPTION_TWO;
    private ContextWrapper hostContext;
    /**
     * Filled by openVideoDevices from the first camera's formats, and cleared by doStart before
     * opening and by teardown; checkHdSupport and checkVgaSupport read them.
     */
    private boolean hasHd720 = false;
    private boolean hasVga480 = true;
    private UvcCallback.EncodeType encType;
    /**
     * Master switch for audio in doStart and startRecording; nothing in this class changes it.
     */
    private boolean audioEnabled = true;
    private boolean uacMic = false;
    private boolean recordSound = false;
    private boolean soundOn = false;
    private boolean noiseReduction = false;
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    /**
     * Rate strings offered to the user, filled by initSampleRates.
     */
    private Set<String> sampleRates = null;
    /**
     * True from a successful startRecording until stopRecording.
     */
    private boolean recording;

    // create instance related
    public static UsbCameraManager getInstance() {
        // Creates the shared instance lazily on first use; later calls return the same object
        // until createInstance replaces it.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * Replaces any existing instance without tearing it down, so devices, receivers and tasks held
     * by the old instance stay as they were.
     */
    public static void createInstance() {
        instance = new UsbCameraManager();
    }

    private UsbCameraManager() {
    }
    
    /**
     * Returns ret so the call can sit inside a boolean expression such as an assert.
     */
    static boolean logDebugFlag(String msg, boolean ret) {
        Log.d(TAG, msg);
        return ret;
    }

    static void logException(String msg, Throwable t) {
        if (!ENABLE_DUMP) {
            return;
        }
        Log.d(TAG, msg, t);
    }

    static boolean logExceptionFlag(String msg, Throwable t, boolean ret) {
        Log.d(TAG, msg, t);
        return ret;
    }

    /**
     * Returns true so that it can be used as an assert condition that never fails.
     */
    static boolean logError(String msg) {
        Log.e(TAG, msg);
        return true;
    }

    @SuppressLint("Assert")
    static void logErrorException(String msg, Throwable t) {
        // The log call sits inside an assert, so the message is written only when assertions are
        // enabled; logErrorFlag returns true, so the assert itself never fails.
        assert logErrorFlag(msg, t, true);
    }

    static boolean logErrorFlag(String msg, Throwable t, boolean ret) {
        Log.e(TAG, msg, t);
        return ret;
    }

    // activity lifecycle events
    void attach(UsbCameraHost host) throws UsbException {
        // Binds the host, checks whether MainService already runs and, unless a background capture
        // is active, opens and initialises a fresh USB host and gives it the thermal key. Then it
        // registers the shutdown and low-battery receiver again and creates the ThermalRenderer
        // that loadSettings needs.
        this.view = host;
        this.context = host.getAppContext();
        this.serviceRunning = isServiceRunning();
        boolean isRunning;
        synchronized (CAMERA_LOCK) {
            isRunning = isActive();
        }
        if (!isRunning) {
            usbHost = openUsbHost();
            usbHost.initialize();
            firstStartTimeMillis = 0;
            usbHost.setKey(OwliftInfo.getKey());
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        // Removing the previous receiver first means that repeated attach calls keep only one
        // registered.
        if (shutdownReceiver != null) {
            context.unregisterReceiver(shutdownReceiver);
        }
        shutdownReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                    shutdown();
                } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                    if (view == null) {
                        shutdown();
                    } else {
                        if (recording) {
                            stopRecording();
                        }
                    }
                }
            }
            
        };
        context.registerReceiver(shutdownReceiver, filter);

        owliftState = new ThermalRenderer();
        owliftState.startDevice();
    }

    /**
     * Rebinds the host and reloads settings. An active background recording is kept, with only the
     * preview being resized; otherwise the USB host is reopened and streaming starts if the screen
     * is on.
     */
    void resume(UsbCameraHost host) {
        if (this.view != host) {
            this.view = host;
        }
        if (this.context != host.getAppContext()) {
            this.context = host.getAppContext();
        }
        loadSettings();
        this.hostContext = host.getContextWrapper();
        // A kept-alive recording is still running, so the preview is set to the existing sizes
        // instead of starting a new capture.
        if (isActive() && recording) {
            view.setPreviewSize(width, height, bufWidth, bufHeight);
            try {
                view.setStreaming(false);
            } catch (UsbException e) {
                logException(e.getMessage(), e);
            }
        } else {
            try {
                // Failure here is only logged; startStreaming still queues a StartTask, which
                // reports its own error.
                usbHost = openUsbHost();
            } catch (UsbException e) {
                logException(e.getMessage(), e);
            }
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (pm.isScreenOn()) {
                startStreaming();
            }
        }
    }

    /**
     * Without a service keeping capture alive, leaving the screen stops capture; with one, capture
     * continues in the background.
     */
    void onPause() {
        if (!serviceRunning) {
            stopCapture();
        }
    }

    void onResume() {
    }

    /**
     * Polls startingBusy every 10 ms and gives up after 501 polls, about five seconds, even if the
     * start has not finished.
     */
    void waitForStart() {
        if (startingBusy) {
            int count = 0;
            while (startingBusy) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
                if (count > 500) {
                    break;
                }
                count++;
            }
        }
    }

    /**
     * Drops the host. Without a running service everything is cleaned up; with one, only the
     * context wrapper that openVideoDevices passes to openDevice is cleared.
     */
    void detach() {
        view = null;
        if (!serviceRunning) {
            cleanupAfterStop();
        } else {
            hostContext = null;
        }
    }

    /**
     * Full shutdown only when capture is not meant to stay alive and a host is open.
     */
    void shutdownIfIdle() {
        if (!keepAlive && usbHost != null) {
            shutdown();
        }
    }

    void startStreaming() {
        startCapture(false);
    }

    /**
     * Without reconfig, a start that is already queued or running wins and this call is ignored.
     * With reconfig, the old task is cancelled without being interrupted and a new one replaces
     * it.
     */
    void startCapture(boolean reconfig) {
        if (startTask != null && !reconfig) {
            return;
        }
        if (startTask != null) {
            startTask.cancel(false);
        }
        // Set before it runs: doStart reads a null startTask as a cancelled start.
        startTask = new StartTask(reconfig);
        startTask.execute();
    }

    /**
     * cancel(false) does not interrupt doStart; it is nulling startTask that makes a doStart which
     * has not yet entered CAMERA_LOCK return early.
     */
    void cancelStart() {
        if (startTask != null) {
            startTask.cancel(false);
            startTask = null;
        }
    }

    /**
     * Stops audio playback, cancels both tasks, clears the live flag, tears down capture and stops
     * the service, then leaves background mode. detach calls it when no service is running, and
     * shutdown always calls it.
     */
    private void cleanupAfterStop() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack = null;
        }
        if (startTask != null) {
            startTask.cancel(false);
            startTask = null;
        }
        if (stopTask != null) {
            stopTask.cancel(false);
            stopTask = null;
        }

        resetLiveFlag();

        stopCapture();
        stopService();

        settingsDialog = null;
        queue = null;
        // Leaving background mode here also clears the changing flag, so the next start begins in
        // the foreground.
        if (isBackground()) {
            setStatusFlag(FLAG_BACKGROUND, false);
            setChanging(false);
        }
        // Background was cleared just above, so the left operand is true; bufferedMode becomes
        // true and getFormat is not evaluated, even when currentFormat is null.
        bufferedMode = !isBackground() || getFormat().getPayloadType() != UvcCallback.PayloadType.MJPEG;
    }
    
    /**
     * Full release in order: capture cleanup, then the USB host, the broadcast receiver and the
     * thermal device. owliftState is null afterwards, so the thermal getters fail until attach
     * runs again.
     */
    private void shutdown() {
        cleanupAfterStop();
        if (usbHost != null) {
            usbHost.close();
            usbHost = null;
        }
        if (context != null) {
            if (shutdownReceiver != null) {
                context.unregisterReceiver(shutdownReceiver);
                shutdownReceiver = null;
            }
        }
        if (owliftState != null) {
            owliftState.stopDevice();
        }
        owliftState = null;
    }
    
    /**
     * Builds the ongoing recording notification once and caches it; tapping it opens MainActivity.
     * It needs a context, so it must be called after attach.
     */
    Notification buildNotification() {
        if (context == null) {
            throw new IllegalStateException();
        }
        if (notification == null) {
            int iconId = getNotificationIcon();
            Notification n = new Notification(
                iconId, context.getString(R.string.notify_recording_title), System.currentTimeMillis()
            );
            Intent i = new Intent(context, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
            n.flags = Notification.FLAG_ONGOING_EVENT;
            n.setLatestEventInfo(
                context,
                context.getString(R.string.notify_recording_title),
                context.getString(R.string.notify_recording_msg), pi
            );
            notification = n;
        }
        return notification;
    }

    boolean isKeepAlive() {
        return keepAlive;
    }
    
    void setKeepAlive(boolean bg) {
        keepAlive = bg;
    }
    
    /**
     * Active means a kept-alive capture with the service running; attach and resume use this to
     * leave that capture alone.
     */
    boolean isActive() {
        return keepAlive && serviceRunning;
    }
    
    boolean isCapturing() {
        return streaming;
    }

    /**
     * Returns null in stereo mode or before any camera opens, so one-push, exposure, white balance
     * and hasVga15fps do nothing then.
     */
    UvcCallback getPrimaryFunc() {
        return (!isStereoCamera() && uvcFuncs != null)? uvcFuncs[0] : null; 
    }

    UvcCallback[] getFuncs() {
        return uvcFuncs; 
    }

    /**
     * Counts filled slots, which can be fewer than the array length, for example when only one
     * camera opened into a two-slot array.
     */
    int getDeviceCount() {
        int ret;
        if (uvcFuncs == null) {
            ret = 0;
        } else {
            ret = 0;
            int i;
            for (i = 0; i < uvcFuncs.length; i++) {
                if (uvcFuncs[i] != null) ret++;
            }
        }
        return ret; 
    }
    
    UvcCallback.Format getFormat() {
        return currentFormat;
    }
    
    int getFormatId() {
        return formatId;
    }
    
    void setFormatId(int id) {
        formatId = id;
    }

    int getPayloadPriority() {
        return payloadPriority;
    }
    
    void setPayloadPriority(int payload) {
        payloadPriority = payload;
    }

    int getScanRange() {
        return scanRange;
    }

    void setScanRange(int scanRange) {
        this.scanRange = scanRange;
    }

    int getAdjacentScan() {
        return adjacentScan;
    }

    void setAdjacentScan(int adjacentScan) {
        this.adjacentScan = adjacentScan;
    }
 
    boolean isStabilization() {
        return stabilization;
    }

    void setStabilization(boolean stabilization) {
        this.stabilization = stabilization;
    }

    boolean isFaceDetection() {
        return faceDetection;
    }

    void setFaceDetection(boolean faceDetection) {
        this.faceDetection = faceDetection;
    }
    
    FpsCounter getFrameRateCounter() {
        return frameRateCounter;
    }
    
    void incrementFrameCount() {
        frameCount++;
    }

    int getFrameCount() {
        return frameCount;
    }
    
    UvcCallback.EncodeType getEncType() {
        return encType;
    }

    telvezo.usb.FormatInfo getAudioStream() {
        return audioStream;
    }
    
    boolean isRecording() {
        return recording;
    }
    
    boolean isBackground() {
        return (statusFlags & FLAG_BACKGROUND) == FLAG_BACKGROUND;
    }

    void setBufferedMode(boolean dec) {
        bufferedMode = dec;
    }
    
    /**
     * Releases the USB devices but keeps the devices and uvcFuncs arrays, unlike teardown;
     * BackgroundTask calls it before restarting with the new buffering mode.
     */
    void releaseDevices() {
        if (usbHost != null) {
            usbHost.releaseDevices();
            if (view != null) {
                view.onDevicesReleased();
            }
        }
        if (hostMic != null) {
            hostMic.stop();
        }
    }

    void setCaptureQueue(FrameQueue queue) {
        this.queue = queue;
    }
    
    FrameQueue getCaptureQueue() {
        return queue;
    }
    
    boolean isChanging() {
        return (statusFlags & FLAG_CHANGING) == FLAG_CHANGING;
    }
    
    void setChanging(boolean changing) {
        setStatusFlag(FLAG_CHANGING, changing);
    }
    
    boolean isPaused() {
        return (statusFlags & FLAG_PAUSED) == FLAG_PAUSED; 
    }
    
    void setPaused(boolean paused) {
        setStatusFlag(FLAG_PAUSED, paused);
    }
    
    boolean login(String loginName, String passwd) {
        return UsbHelper.authenticate(usbHost, loginName, passwd);
    }

    boolean isBufferedMode() {
        return bufferedMode;
    }

    boolean isAudioEnabled() {
        return audioEnabled;
    }

    boolean isFlipLR() {
        return flipLR;
    }

    void setFlipLR(boolean lr) {
        applyFlipLR(lr, true);
    }

    boolean isStereoCamera() {
        return stereoCamera;
    }

    /**
     * Only a real change is applied. The field is read back from the flag bit so the two stay
     * equal, and the change is saved at once, which needs a context.
     */
    void setStereoCamera(boolean stereoCamera) {
        if (isStereoCamera() != stereoCamera) {
            setStatusFlag(FLAG_STEREO, stereoCamera);
            this.stereoCamera = ((statusFlags & FLAG_STEREO) == FLAG_STEREO);
            saveSettings();
        }
    }

    boolean isSwitching() {
        return (statusFlags & FLAG_SWITCHING) == FLAG_SWITCHING;
    }

    /**
     * Switching on moves cameraIndex forward by one and wraps it to 0 at the device count, so with
     * two cameras it goes 0, 1, 0. openVideoDevices rotates the cameras while the flag is set.
     */
    void setSwitching(boolean switching) {
        setStatusFlag(FLAG_SWITCHING, switching);
        if (switching) {
            cameraIndex++;
            if (cameraIndex >= getDeviceCount()) {
                cameraIndex = 0;
            }
        }
    }
    
    /**
     * Order of choice: the user override first, then the device's format, then YUV420SP when no
     * host is open.
     */
    UsbLogin.ColorFormat getColorFormat() {
        UsbLogin.ColorFormat cf;
        if (colorFormat != null) {
            cf = colorFormat;
        } else {
            cf = getDeviceColorFormat();
            if (cf == null) cf = UsbLogin.ColorFormat.YUV420SP;
        }
        return cf;
    }
    
    UsbLogin.ColorFormat getDeviceColorFormat() {
        return (usbHost != null)? usbHost.getColorFormat() : null; 
    }

    void setColorFormat(UsbLogin.ColorFormat cf) {
        setColorFormat(cf, true);
    }

    /**
     * Applies the format to the host's color spec only when it differs from the current override.
     * A UsbException is ignored and leaves colorFormat unchanged. With no host open, nothing is
     * applied or stored.
     */
    private void setColorFormat(UsbLogin.ColorFormat cf, boolean isSavePref) {
        if (usbHost == null) {
            return;
        }
        try {
            UsbLogin.ColorSpec spec = usbHost.getColorSpec();
            if (colorFormat != cf) {
                spec.setColorFormat(cf);
                usbHost.setColorSpec(spec);
                colorFormat = cf;
                if (isSavePref) {
                    saveSettings();
                }
            }
        } catch (UsbException e) {
        }
    }

    // rotates the opened cameras so that the selected one comes first
    private void swapFunctions() {
        // Rotation only matters with two or more filled slots and a nonzero index; otherwise the
        // order is unchanged.
        int size = getDeviceCount();
        if (size > 1) {
            if (cameraIndex > 0) {
                // Copies are needed because both arrays are then rewritten in place.
                UvcCallback[] tempfuncs = new UvcCallback[size];
                UsbDevice[] tempdevs = new UsbDevice[size];
                int i;
                for(i = 0; i < size; i++) {
                    tempfuncs[i] = uvcFuncs[i];
                    tempdevs[i] = devices[i];
                }
                // Example with size 2 and cameraIndex 1: j starts at 1, so slot 0 takes the old
                // slot 1; j then wraps from 2 to 0, so slot 1 takes the old slot 0.
                int j = cameraIndex;
                for(i = 0; i < size; i++) {
                    if (j >= size) {
                        j -= size;
                    }
                    uvcFuncs[i] = tempfuncs[j];
                    devices[i] = tempdevs[j];
                    j++;
                }
            }
        }
    }
    
    /**
     * Always stores the flag, but pushes it to the device and saves only when a single camera is
     * open, so a change made with no camera is not persisted until something else saves.
     */
    private void applyFlipLR(boolean lr, boolean isSave) {
        flipLR = lr;
        if (uvcFuncs != null && !isStereoCamera() && uvcFuncs[0] != null) {
            uvcFuncs[0].setFlipLR(flipLR);
            if (isSave) {
                saveSettings();
            }
        }
    }

    boolean isFlipUD() {
        return flipUD;
    }

    void setFlipUD(boolean ud) {
        applyFlipUD(ud, true);
    }

    private void applyFlipUD(boolean ud, boolean isSave) {
        flipUD = ud;
        if (uvcFuncs != null && !isStereoCamera() && uvcFuncs[0] != null) {
            uvcFuncs[0].setFlipUD(flipUD);
            if (isSave) {
                saveSettings();
            }
        }
    }

    /**
     * Bit 1 of flipSettings allows the left-right flip and bit 2 allows the up-down flip.
     */
    boolean isFlipLRSetting() {
        return (flipSettings & OPTION_ONE) > 0;
    }

    boolean isFlipUDSetting() {
        return (flipSettings & OPTION_TWO) > 0;
    }

    /**
     * Updates the allowed-flips mask, turns off any flip whose option is now disallowed, without
     * saving for each one, and then saves once. Example: from 3, setFlips(true, false) gives 3 | 1
     * = 3, then 3 & ~2 = 1.
     */
    void setFlips(boolean isFlipLR, boolean isFlipUD) {
        flipSettings = isFlipLR? flipSettings | OPTION_ONE : flipSettings & ~OPTION_ONE;
        flipSettings = isFlipUD? flipSettings | OPTION_TWO : flipSettings & ~OPTION_TWO;
        if (!isFlipLR) {
            applyFlipLR(false, false);
        }
        if (!isFlipUD) {
            applyFlipUD(false, false);
        }
        saveSettings();
    }

    long getStartTime() {
        return startTimeMillis;
    }
    
    long getFirstStartTime() {
        return firstStartTimeMillis;
    }
    
    String getRecordingFile() {
        return recordingFile;
    }
    
    String getRecordDir() {
        return recordDir;
    }

    /**
     * Also moves the picture folder, so snapshots follow the recording folder; neither is saved
     * until saveSettings runs.
     */
    void setRecordDir(String dir) {
        this.recordDir = dir;
        applyPictureDir(dir);
    }

    boolean isMenuHidden() {
        return (statusFlags & FLAG_MENU_HIDDEN) == FLAG_MENU_HIDDEN; 
    }

    void setMenuHidden(boolean isHide) {
        applyMenuHidden(isHide, true);
    }

    /**
     * Stores the flag in statusFlags, and saves only when asked, which loadSettings does not do.
     */
    private void applyMenuHidden(boolean isHide, boolean save) {
        setStatusFlag(FLAG_MENU_HIDDEN, isHide);
        if (save) {
            saveSettings();
        }
    }
    
    /**
     * Refused while a picture is pending, while recording, in background, with no camera or in
     * stereo mode. For the thermal camera no still is requested; VideoFrameCallback saves the next
     * rendered frame once the flag is set.
     */
    void requestSnapshot() {
        if (pictureRequested || recording || isBackground() || uvcFuncs == null || isStereoCamera()) {
            return;
        }
        try {
            if (!isOwliftDevice()) {
                uvcFuncs[0].requestStill();
            }
        } catch (Exception e) {
            logException(e.getMessage(), e);
            return;
        }
        // Set only after the request succeeds, so a throwing requestStill leaves snapshots
        // available.
        pictureRequested = true;
    }

    boolean isSoundOn() {
        return soundOn;
    }

    void setSoundOn(boolean sound) {
        this.soundOn = sound;
    }
    
    boolean isRecordSound() {
        return recordSound;
    }

    void setRecordSound(boolean recSound) {
        recordSound = recSound;
    }

    int getDelaySec() {
        return delaySec;
    }

    void setDelaySec(int sec) {
        delaySec = sec;
    }
    
    boolean isUacMic() {
        return uacMic;
    }

    int getMicVolume() {
        return micVolume;
    }
    
    /**
     * Sends the volume to the USB audio function when there is one, reporting failure to the host,
     * and saves only when the value changes. startUacAudio calls it to reapply the saved volume
     * after startAudioDevice has set 50.
     */
    void setMicVolume(int vol) {
        if (audioFunc != null) {
            try {
                audioFunc.setInputVolume(vol);
            } catch (UsbException e) {
                reportError(e);
            }
        }
        if (micVolume != vol) {
            micVolume = vol;
            saveSettings();
        }
    }

    void setUacMic(boolean uacMic) {
        this.uacMic = uacMic;
    }
    
    /**
     * -1 when no camera is open or in stereo mode; saveSettings stores 0 instead in those cases.
     */
    int getDevicePid() {
        return devices == null || devices[0] == null || isStereoCamera()? -1 : devices[0].getProductId(); 
    }

    int getDeviceVid() {
        return devices == null || devices[0] == null || isStereoCamera()? -1 : devices[0].getVendorId(); 
    }

    int getOwliftMinTemp() {
        return owliftState.getMinTemp();
    }

    void setOwliftMinTemp(int tempMin) {
        applyOwliftMinTemp(tempMin, true);
    }

    /**
     * Applies and saves only when the value changes; loadSettings passes false so that loading
     * does not write back.
     */
    private void applyOwliftMinTemp(int tempMin, boolean isSave) {
        if (tempMin != owliftState.getMinTemp()) {
            owliftState.setMinTemp(tempMin);
            if (isSave) {
                saveSettings();
            }
        }
    }

    int getOwliftMaxTemp() {
        return owliftState.getMaxTemp();
    }

    void setOwliftMaxTemp(int tempMax) {
        applyOwliftMaxTemp(tempMax, true);
    }

    private void applyOwliftMaxTemp(int tempMax, boolean isSave) {
        if (tempMax != owliftState.getMaxTemp()) {
            owliftState.setMaxTemp(tempMax);
            if (isSave) {
                saveSettings();
            }
        }
    }

    int getOwliftTempUnit() {
        return owliftState.getTempUnit();
    }

    void setOwliftTempUnit(int tempUnit) {
        applyOwliftTempUnit(tempUnit, true);
    }

    private void applyOwliftTempUnit(int tempUnit, boolean isSave) {
        owliftState.setTempUnit(tempUnit);
        if (isSave) {
            saveSettings();
        }
    }

    OwliftInfo.DecodeType getOwliftColorType() {
        return owliftState.getDecodeType();
    }

    /**
     * Ignored in stereo mode or when unchanged; passes the first video function, or null when none
     * is open, to the renderer along with the new type.
     */
    void setOwliftColorType(OwliftInfo.DecodeType decodeType) {
        if (decodeType != owliftState.getDecodeType() && !isStereoCamera()) {
            UvcCallback uvcFunc = null;
            if (uvcFuncs != null && uvcFuncs.length > 0) uvcFunc = uvcFuncs[0];
            owliftState.setDecodeType(decodeType, uvcFunc);
            saveSettings();
        }
    }

    boolean isOwliftMarkSet(int type) {
        return owliftState.isMarkEnabled(type);
    }

    void setOwliftMark(int type, boolean enable) {
        applyOwliftMark(type, enable, true);
    }

    private void applyOwliftMark(int type, boolean enable, boolean isSave) {
        owliftState.setMarkEnabled(type, enable);
        if (isSave) {
            saveSettings();
        }
    }

    boolean isOwliftDispDate() {
        return owliftState.isDateDisplayed();
    }

    void setOwliftDispDate(boolean isDisp) {
        applyOwliftDispDate(isDisp, true);
    }

    private void applyOwliftDispDate(boolean isDisp, boolean isSave) {
        owliftState.setDateDisplayed(isDisp);
        if (isSave) {
            saveSettings();
        }
    }
    
    void setOwliftMarkPoint(int x, int y) {
        applyOwliftMarkPoint(x, y, true);
    }

    /**
     * Accepts x from 0 to 80 and y from 0 to 60, both inclusive, and drops anything else without
     * notice. Unlike the other setters, it writes its own two keys instead of calling
     * saveSettings. It needs a context.
     */
    private void applyOwliftMarkPoint(int x, int y, boolean isSave) {
        if (context != null) {
            if (x >= 0 && y >= 0 && x <= 80 && y <= 60) {
                owliftState.setMarkPoint(x, y);
                if (isSave) {
                    SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFS_NAME, 0);
                    SharedPreferences.Editor e = pref.edit();
                    e.putInt(OWLIFT_TEMP_MARK_X_KEY, x);
                    e.putInt(OWLIFT_TEMP_MARK_Y_KEY, y);
                    e.commit();
                }
            }
        }
    }

    int getOwliftMarkX() {
        return owliftState.getMarkX();
    }
    
    String getOwliftDateText() {
        return owliftState.getDateText();
    }

    int getFirmwareVersion() {
        return owliftState.getFirmwareVersion();
    }

    String getDeviceSerial() {
        return owliftState.getSerialNumber();
    }

    /**
     * Thermal mode needs the USER_UE encode type in the chosen format and the thermal vendor and
     * product ids on the first camera, as reported by getDeviceVid and getDevicePid.
     */
    boolean isOwliftDevice() {
        return currentFormat != null
            && UvcCallback.EncodeType.USER_UE == currentFormat.getEncodeType()
            && getDeviceVid() == ThermalRenderer.THERMAL_VENDOR_ID
            && getDevicePid() == ThermalRenderer.THERMAL_PRODUCT_ID;
    }
    
    /**
     * Only values 1 to 3 are accepted, and only a change is written to preferences.
     */
    void setFullscreenMenuType(int menuType) {
        if (1 <= menuType && 3 >= menuType && fullscreenMenuType != menuType) {
            fullscreenMenuType = menuType;
            SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFS_NAME, 0);
            SharedPreferences.Editor e = pref.edit();
            e.putInt(FULLSCREEN_MENU_TYPE_KEY, fullscreenMenuType);
            e.commit();
        }
    }

    int getFullscreenMenuType() {
        return fullscreenMenuType;
    }

    /**
     * Clears the flag on the first call, so later calls return false.
     */
    boolean isFirstStart() {
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFS_NAME, 0);
        boolean firstStart = pref.getBoolean(FIRST_TUTORIAL_KEY, true);
        if (firstStart) {
            SharedPreferences.Editor e = pref.edit();
            e.putBoolean(FIRST_TUTORIAL_KEY, false);
            e.commit();
        }
        return firstStart;
    }

    /**
     * Reads every setting into fields and into the thermal renderer, using defaults for missing
     * keys. It needs a context and owliftState, so attach must come first. setStereoCamera and
     * initSampleRates may write preferences as they load, and a missing format id causes a full
     * save so the defaults are stored.
     */
    void loadSettings() {
        if (context == null) {
            throw new IllegalStateException();
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFS_NAME, 0);
        int savedFormatId = pref.getInt(KEY_FORMAT_ID, -1);
        if (savedFormatId == -1) {
            // First-run default: VGA MJPEG at interval 666666, as listed in chooseFormat's table.
            formatId = R.id.menu_mjpeg_vga3;
        } else {
            formatId = savedFormatId;
        }
        savedProductId = pref.getInt(KEY_PRODUCT_ID, -1);
        savedVendorId = pref.getInt(KEY_VENDOR_ID, -1);
        
        flipLR = pref.getBoolean(KEY_FLIP_LR, false);
        flipUD = pref.getBoolean(KEY_FLIP_UD, false);
        flipSettings = pref.getInt(KEY_FLIP_SETTINGS, OPTION_ONE);

        uacMic = pref.getBoolean(KEY_UAC_MIC, false);

        micVolume = pref.getInt(KEY_MIC_VOLUME, 50);
        recordSound = pref.getBoolean(KEY_RECORD_SOUND, false);
        soundOn = pref.getBoolean(KEY_SOUND_ON, false);
        useDelay = pref.getBoolean(KEY_IS_USE_DELAY, false);
        delaySec = pref.getInt(KEY_DELAY_SEC, 5);
        // Goes through setStereoCamera so FLAG_STEREO stays equal to the field; a changed value is
        // saved straight away.
        setStereoCamera(pref.getBoolean(KEY_STEREO_CAMERA, false));
        noiseReduction = pref.getBoolean(KEY_NOISE_REDUCTION, false);
        sampleRate = pref.getInt(KEY_SAMPLERATE, DEFAULT_SAMPLE_RATE);
        initSampleRates(pref.getStringSet(KEY_SAMPLERATE_LIST, null)); 
        boolean hide = false;
        // A tutorial build hides the menu unless a saved value says otherwise.
        if (MainActivity.isTutorialBuild()) hide = true;
        applyMenuHidden(pref.getBoolean(KEY_MENU_HIDE, hide), false);
        varcamUse = pref.getBoolean(KEY_VARCAM_USE, false);
        serverAddr = pref.getString(KEY_SERVER_ADDR, null);
        streamFrameRate = pref.getInt(KEY_STREAM_FRATE, 30);
        payloadPriority = pref.getInt(KEY_PAYLOAD_PRIORITY, OPTION_TWO);

        scanRange = pref.getInt(KEY_SCAN_RANGE, OPTION_NONE);
        adjacentScan = pref.getInt(KEY_ADJACENT_SCAN, OPTION_ONE);
        stabilization = pref.getBoolean(KEY_STABILIZATION, true);
        faceDetection = pref.getBoolean(KEY_FACE_DETECTION, false);

        // 0 keeps the device's own format; codes 1 to 3 follow the KEY_COLOR_FORMAT mapping, and
        // any other value loads no override.
        int cf = pref.getInt(KEY_COLOR_FORMAT, 0);
        UsbLogin.ColorFormat savedFormat = null;
        switch (cf) {
        case 1:
            savedFormat = UsbLogin.ColorFormat.YUV420P;
            break;
        case 2:
            savedFormat = UsbLogin.ColorFormat.YVU420SP;
            break;
        case 3:
            savedFormat = UsbLogin.ColorFormat.YUV420SP;
            break;
        default:
            break;
        }
        if (cf != 0) setColorFormat(savedFormat, false);
        recordDir = pref.getString(KEY_RECORD_DIR, DEFAULT_RECORD_DIR);
        // A picture request's folder is kept until the request ends.
        if (!pictureMode) applyPictureDir(recordDir);
            
        // The thermal decode type is stored as its integer code, with the linear blue-orange type
        // as default.
        int type = pref.getInt(OWLIFT_COLOR_TYPE_KEY, OwliftInfo.DecodeType.OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16.getCode());
        owliftState.setDecodeTypeCode(type);
        applyOwliftMinTemp(pref.getInt(OWLIFT_MIN_TEMP_KEY, ThermalRenderer.DEFAULT_MIN_TEMP), false);
        applyOwliftMaxTemp(pref.getInt(OWLIFT_MAX_TEMP_KEY, ThermalRenderer.DEFAULT_MAX_TEMP), false);
        applyOwliftTempUnit(pref.getInt(OWLIFT_TEMP_UNIT_KEY, 0), false);
        applyOwliftMark(0, pref.getBoolean(OWLIFT_TEMP_MARK_HIGH_KEY, false), false);
        applyOwliftMark(1, pref.getBoolean(OWLIFT_TEMP_MARK_LOW_KEY, false), false);
        applyOwliftDispDate(pref.getBoolean(OWLIFT_DISP_DATE_KEY, false), false);
        applyOwliftMark(2, pref.getBoolean(OWLIFT_TEMP_MARK_POINT_KEY, false), false);
        // The default mark point 40, 30 is the middle of the 0 to 80 by 0 to 60 range that
        // applyOwliftMarkPoint accepts.
        int x = pref.getInt(OWLIFT_TEMP_MARK_X_KEY, 40);
        int y = pref.getInt(OWLIFT_TEMP_MARK_Y_KEY, 30);
        applyOwliftMarkPoint(x, y, false);
        fullscreenMenuType = pref.getInt(FULLSCREEN_MENU_TYPE_KEY, 1);
        
        // On first run the defaults chosen above are written back.
        if (savedFormatId == -1) {
            saveSettings();
        }
    }
    
    /**
     * Writes all persisted fields in one commit; it needs a context and owliftState. Vendor and
     * product ids change only while a single camera is open, so stereo sessions keep the last
     * single-camera ids that chooseFormat compares against.
     */
    void saveSettings() {
        if (context == null) {
            throw new IllegalStateException();
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFS_NAME, 0);
        int pid = (devices == null || devices[0] == null || isStereoCamera())? 0 : getDevicePid();
        int vid = (devices == null || devices[0] == null || isStereoCamera())? 0 : getDeviceVid();
        SharedPreferences.Editor e = pref.edit();
        e.putInt(KEY_FORMAT_ID, formatId);
        if (!isStereoCamera() && pid != 0 && vid != 0) {
            e.putInt(KEY_PRODUCT_ID, pid);
            e.putInt(KEY_VENDOR_ID, vid);
            savedProductId = pid;
            savedVendorId = vid;
        }
        e.putBoolean(KEY_FLIP_LR, flipLR);
        e.putBoolean(KEY_FLIP_UD, flipUD);
        e.putInt(KEY_FLIP_SETTINGS, flipSettings);
        
        e.putBoolean(KEY_RECORD_SOUND, recordSound);
        e.putBoolean(KEY_SOUND_ON, soundOn);
        e.putInt(KEY_MIC_VOLUME, micVolume);
        e.putBoolean(KEY_UAC_MIC, uacMic);
        e.putBoolean(KEY_IS_USE_DELAY, useDelay);
        e.putInt(KEY_DELAY_SEC, delaySec);
        e.putBoolean(KEY_STEREO_CAMERA, isStereoCamera());
        e.putBoolean(KEY_MENU_HIDE, isMenuHidden());
        e.putBoolean(KEY_VARCAM_USE, varcamUse);
        e.putString(KEY_SERVER_ADDR, serverAddr);
        e.putBoolean(KEY_NOISE_REDUCTION, noiseReduction);
        e.putInt(KEY_SAMPLERATE, sampleRate);
        e.putInt(KEY_STREAM_FRATE, streamFrameRate);
        e.putInt(KEY_PAYLOAD_PRIORITY, payloadPriority);
        e.putInt(KEY_SCAN_RANGE, scanRange);
        e.putInt(KEY_ADJACENT_SCAN, adjacentScan);
        e.putBoolean(KEY_STABILIZATION, stabilization);
        e.putBoolean(KEY_FACE_DETECTION, faceDetection);

        // An override equal to the device format is stored as 0 and cleared, so later sessions
        // follow the device again.
        if (colorFormat != null ) {
            UsbLogin.ColorFormat dcf = getDeviceColorFormat();
            int cf = 0; 
            if (dcf != colorFormat) {
                if (colorFormat == UsbLogin.ColorFormat.YUV420P) {
                    cf = 1;
                } else if (colorFormat == UsbLogin.ColorFormat.YUV420SP) {
                    cf = 3;
                } else if (colorFormat == UsbLogin.ColorFormat.YVU420SP) {
                    cf = 2;
                }
            } else {
                colorFormat = null;
            }
            e.putInt(KEY_COLOR_FORMAT, cf);
        }
        e.putString(KEY_RECORD_DIR, recordDir);
        
        e.putInt(OWLIFT_MIN_TEMP_KEY, owliftState.getMinTemp());
        e.putInt(OWLIFT_MAX_TEMP_KEY, owliftState.getMaxTemp());
        e.putInt(OWLIFT_TEMP_UNIT_KEY, owliftState.getTempUnit());
        e.putInt(OWLIFT_COLOR_TYPE_KEY, owliftState.getDecodeType().getCode());
        e.putBoolean(OWLIFT_TEMP_MARK_HIGH_KEY, owliftState.isMarkEnabled(0));
        e.putBoolean(OWLIFT_TEMP_MARK_LOW_KEY, owliftState.isMarkEnabled(1));
        e.putBoolean(OWLIFT_TEMP_MARK_POINT_KEY, owliftState.isMarkEnabled(2));
        e.putBoolean(OWLIFT_DISP_DATE_KEY, owliftState.isDateDisplayed());

        e.commit();
    }

    /**
     * Stores each control value the settings dialog reports for the first camera under that
     * control's name, tagged with the camera's vendor and product id. Does nothing unless
     * openCameraSettings has made the dialog and a single camera is open.
     */
    void saveDeviceSettings() throws UsbException {
        if (settingsDialog == null) {
            return;
        }
        if (devices == null || devices[0] == null || isStereoCamera()) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFS_NAME, 0);
        SharedPreferences.Editor e = pref.edit();
        
        int pid = getDevicePid();
        int vid = getDeviceVid();
        e.putInt(KEY_SETTINGS_PID, pid);
        e.putInt(KEY_SETTINGS_VID, vid);
        
        for (int i = 0; i < ControlSettingsDialog.getControlCount(); i++) {
            UvcCallback.ControlId ctrlId = ControlSettingsDialog.getControlId(i);
            UvcCallback.ControlId autoCtrlId = ControlSettingsDialog.getAutoControlId(i);
            if (ctrlId == null) continue;
            
            long value = settingsDialog.getValue(uvcFuncs[0], ctrlId);
            // Pan and tilt share one packed long, so it is range-checked against both packed
            // limits instead of against the unset marker.
            if (ctrlId == UvcCallback.CameraControl.PAN_TILT_ABSOLUTE) {
                long ptMax = ControlSettingsDialog.packPanTilt(PAN_TILT_MAX, PAN_TILT_MAX);
                long ptMin = ControlSettingsDialog.packPanTilt(PAN_TILT_MIN, PAN_TILT_MIN);
                if (ptMax >= value && ptMin <= value) e.putLong(ctrlId.toString(), value);
            } else {
                if (value > NO_VALUE_LONG) e.putLong(ctrlId.toString(), value);
            }

            if (autoCtrlId == null) continue;

            long autoValue = settingsDialog.getValue(uvcFuncs[0], autoCtrlId);
            if (autoValue > NO_VALUE_LONG) e.putLong(autoCtrlId.toString(), autoValue);
        }
        
        e.commit();
    }

    /**
     * Returns false in stereo mode, when the folder is missing or not writable, when storage is
     * low, or when no free file name is found. Otherwise it starts a FileRecorder on the first
     * camera with the chosen audio source.
     */
    boolean startRecording() throws UsbException {
        if (isStereoCamera()) {
            return false;
        }
        File dir = new File(recordDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (dir.isDirectory() && dir.canWrite()) {
            if (hasEnoughSpace()) {
                Date d = new Date();
                int i;
                // Tries the plain timestamp, then the (1) and (2) suffixes; a fourth recording in
                // the same second finds no name.
                for (i = 0; i < 3; i++) {
                    recordingFile = recordDir + '/' + buildFileName(d, i, "usbcamera") + ".mp4";
                    File saveFile = new File(recordingFile);
                    if (!saveFile.exists()) {
                        break;
                    }
                    recordingFile = null;
                }
                if (recordingFile == null) {
                    showMessage(R.string.fail_save_file, Toast.LENGTH_SHORT);
                    return false;
                }
                UsbAudioInterface recUac = null;
                AudioCapture recHostMic = null;
                // With sound recording on, the USB microphone is used when uacMic is set and the
                // phone microphone otherwise; with it off, the recorder gets a null USB source.
                if (audioEnabled) {
                    if (recordSound && uacMic)  {
                        recUac = audioFunc;
                    } else if (recordSound) {
                        recHostMic = hostMic; 
                    }
                }
                if (recHostMic != null) {
                    recorder = new FileRecorder(uvcFuncs[0], recHostMic);
                } else {
                    recorder = new FileRecorder(uvcFuncs[0], recUac);
                }
                recorder.setOutputFile(recordingFile);
                recorder.setBufferCount(10);
                recorder.start();
                frameCount = 0;
                recording = true;
                startTimeMillis = System.currentTimeMillis();
                // A kept-alive recording starts MainService so that it outlives the activity.
                if (keepAlive) {
                    startService();
                }
                return true;
            } else  {
                showMessage(R.string.stop_recording_capacity, Toast.LENGTH_SHORT);
            }
        } else {
            showMessage(R.string.fail_save_directory, Toast.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * Runs under RECORD_LOCK, so concurrent calls stop the recorder once; a repeat call finds
     * nothing to stop and only clears the file name again. stopService needs a context.
     */
    void stopRecording() {
        synchronized (RECORD_LOCK) {
            if (recording || recorder != null) {
                recording = false;
                if (recorder != null) {
                    recorder.stop();
                    recorder = null;
                }
                stopService();
            }
        }
        setRecordingFile(null);
    }

    // camera settings
    boolean startAudio(long timeoutMSecWaitUntilDeviceFound) throws UsbException {
        // Uses the host opened by attach or resume, and returns false when no audio device is
        // found.
        return startUacAudio(usbHost, timeoutMSecWaitUntilDeviceFound);
    }

    /**
     * Builds the dialog with the saved control values that match this camera; saveDeviceSettings,
     * setupCameraSettingsView and refreshSettings all depend on the dialog existing.
     */
    void openCameraSettings() {
        if (uvcFuncs == null ||  uvcFuncs[0] == null || isStereoCamera()) {
            return;
        }
        ControlSettingsDialog.ControlSettings settings = loadDeviceSettings();
        settingsDialog = new ControlSettingsDialog(view, uvcFuncs[0], settings);
    }

    /**
     * Precondition: openCameraSettings has created settingsDialog.
     */
    void setupCameraSettingsView(View view, boolean init) throws UsbException {
        if (!isStereoCamera()) {
            settingsDialog.bind(view, uvcFuncs[0], true);
        }
    }

    void refreshSettings() throws UsbException {
        if (!isStereoCamera()) {
            settingsDialog.refresh(uvcFuncs[0]);
        }
    }
    
    /**
     * HD support requires a single camera whose formats include 1280x720 and whose ids are not
     * excluded.
     */
    boolean isHdSupported() {
        return (!isStereoCamera() && devices != null && devices.length > 0)? checkHdSupport(devices[0]) : false;
    }

    boolean isVgaSupported() {
        return (devices != null && devices.length > 0)? checkVgaSupport(devices[0]) : false;
    }
    
    /**
     * True only for the HD MJPEG and HD uncompressed menu ids; it decides the still size and the
     * queue size.
     */
    boolean isHdFormat() {
        if (R.id.menu_mjpeg_hd2 == formatId || R.id.menu_mjpeg_hd3 == formatId || R.id.menu_uncomp_hd == formatId) {
            return true;
        }
        return false;
    }
    
    /**
     * The HD MJPEG ids count here as well; uncompressed VGA and the thermal id do not.
     */
    boolean isVgaFormat() {
        if (R.id.menu_mjpeg_vga2 == formatId || R.id.menu_mjpeg_vga3 == formatId || R.id.menu_mjpeg_vga4 == formatId) {
            return true;
        }
        if (  R.id.menu_mjpeg_hd2 == formatId || R.id.menu_mjpeg_hd3 == formatId) {
            return true;
        }
        return false;
    }
    
    boolean isPictureMode() {
        return pictureMode;
    }
    
    void setPictureMode(boolean takePicture) {
        pictureMode = takePicture;
    }
    
    /**
     * Only in picture mode; openPictureStream uses the name only while picture mode is still on.
     */
    void setPictureFile(String fileName) {
        if (pictureMode) {
            pictureFileName = fileName;
        }
    }
    
    void setPictureDir(String fileDir) {
        if (pictureMode) {
            applyPictureDir(fileDir);
        }
    }

    private void applyPictureDir(String fileDir) {
        pictureDir = fileDir;
    }

    /**
     * Effective only in picture mode, like setPictureDir.
     */
    void resetPictureDir() {
        setPictureDir(DEFAULT_RECORD_DIR);
    }
    
    String getPictureDir() {
        return pictureDir;
    }
    
    /**
     * Flips the background flag at once and releases the devices on a worker; BackgroundTask then
     * restarts capture with the buffering and queue that suit the new mode.
     */
    void toggleBackground() {
        stopTask = new BackgroundTask();
        stopTask.execute();
        setStatusFlag(FLAG_BACKGROUND, !isBackground());
    }

    boolean isUseDelay() {
        return useDelay;
    }
    
    void setUseDelay(boolean useDelay) {
        this.useDelay = useDelay;
    }

    /**
     * Free kilobytes = available blocks × (block size / 1024). With 4096-byte blocks, 2500 free
     * blocks give 2500 × 4 = 10000 KB, which just passes.
     */
    boolean hasEnoughSpace() {
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long kb = sf.getAvailableBlocks() * (sf.getBlockSize() / 1024);
        if (kb < MIN_FREE_SPACE_KB) {
            logInfo("capacity " + kb);
            return false;
        }
        return true;
    }
    
    boolean hasAudioFunc() {
        return audioFunc != null;
    }
    
    boolean hasHostMic() {
        return hostMic != null;
    }
    
    boolean isVarcamUse() {
        return varcamUse;
    }

    void setVarcamUse(boolean isUse) {
        varcamUse = isUse;
    }
    
    boolean isLiveConnected() {
        return liveConnected;
    }

    String getServerAddr() {
        return serverAddr;
    }
    
    void setStreamFrameRate(int fr) {
        streamFrameRate = fr;
    }
    
    int getStreamFrameRate() {
        return streamFrameRate;
    }
    
    /**
     * Starts phone microphone capture at the saved sample rate. The listener ignores buffers and
     * only reports errors; startRecording hands hostMic to FileRecorder. On failure hostMic is
     * null and audioStream keeps its old value.
     */
    void startHostMic() {
        try {
            hostMic = new AudioCapture();
            hostMic.start(sampleRate, CHANNEL_COUNT, DEFAULT_ENCODING, new AudioCapture.CaptureListener() {

                @Override
                public void onData(AudioCapture.AudioBuffer buf) {
                    // nop
                }

                @Override
                public void onError(Throwable t) {
                    reportError(t);
                }});
            audioStream = hostMic;
        } catch (UsbException ue) {
            reportError(ue);
            hostMic = null;
        }
    }

    /**
     * The alternate title is chosen only for one particular package name; with a null ctx the
     * manager's own context is checked.
     */
    int getTitleId(Context ctx) {
        boolean isBigc = false;
        Context c = ctx;
        if (c == null) {
            c = context;
        }
        if (c != null && c.getPackageName().equals("telvezo.bigc.usbcamera")) {
            isBigc = true;
        }
        int titleId;
        if (isBigc) {
            titleId = R.string.title_bigc;
        } else {
            titleId = R.string.title;
        }
        return titleId;
    }
    
    /**
     * Applies the billing state to every open device, including every slot in stereo mode.
     */
    void setBilling(boolean isBilling) {
        if (devices != null) {
            for (int i = 0; i < devices.length; i++) {
               UsbHelper.setBilling(devices[i], isBilling);
               logInfo("Main app setBilling " + isBilling);
            }
        }
    }
    
    /**
     * With regular true, a purchase at the current time is recorded. Otherwise the stored expiry
     * is checked, and the user counts as regular while it lies in the future. trialMode is set to
     * the opposite, and the result goes to every open device.
     */
    void checkRegularUser(boolean regular) {
        if (regularUserStore == null) {
            regularUserStore = new BillingTermDatabase(context);
        }
        if (regular) {
            if (!regularUserStore.recordPurchase(REGULAR_USER_KEY, System.currentTimeMillis())) {
                logInfo("insert error.");
            }
        } else {
            long exptime = regularUserStore.getExpireDate(REGULAR_USER_KEY);
            if (exptime > System.currentTimeMillis()) {
                regular = true;
            }
        }
        regularUser = regular;
        logInfo("User is " + (regularUser?"regular":"NOT regular"));
        if (regularUser) {
            trialMode = false;
        } else {
            trialMode = true;
        }
        setBilling(regularUser);
    }

    boolean isRegularUser() {
        return regularUser;
    }

    void setCheckPurchase(boolean checkPurchase) {
        this.checkPurchase = checkPurchase;
    }

    boolean isCheckPurchase() {
        return checkPurchase;
    }

    boolean isTrialMode() {
        return trialMode;
    }

    boolean isNoiseReduction() {
        return noiseReduction;
    }

    void setNoiseReduction(boolean noiseReduction) {
        this.noiseReduction = noiseReduction;
    }

    Set<String> getSampleRates() {
        return sampleRates;
    }

    int getSampleRate() {
        return sampleRate;
    }
    
    void setSampleRate(int rate) {
        sampleRate = rate;
    }
    
    /**
     * Looks for 640x480 MJPEG at interval 666666, which doStart's formula 10000000 / rate gives
     * for 15 fps. Returns false with no primary camera or on error.
     */
    boolean hasVga15fps() {
        UvcCallback func = getPrimaryFunc();
        if (func != null) {
            try {
                List<UvcCallback.Format> formats = func.getFormats();
                for (int i = 0; i < formats.size(); i++) {
                    UvcCallback.Format fmt = formats.get(i);
                    if (fmt.getPayloadType() == UvcCallback.PayloadType.MJPEG && fmt.getWidth() == WIDTH_VGA
                            && fmt.getHeight() == HEIGHT_VGA && fmt.getInterval() == 666666) {
                        return true;
                    }
                }
            } catch (UsbException e) {
                return false;
            }
        }
        return false;
    }

    // live server
    void connectLiveServer(String serverAddr, int camId) throws IOException, InterruptedException {
        // Stores the server and camera id, saves them, tears capture down and queues a
        // reconfigured start; doStart then opens the live client once the camera runs.
        showMessage(R.string.connectLiveServerMsg, Toast.LENGTH_LONG);
        this.serverAddr = serverAddr;
        this.camId = camId;
        liveConnected = true;
        saveSettings();
        restartCapture();
        startCapture(true);
    }
    
    void resetLiveFlag() {
        liveConnected = false;
    }

    /**
     * Needs an attached host, since it shows its message directly on view.
     */
    void disconnectLiveServer() {
        view.showMessage("Disconnecting Live Server ...", Toast.LENGTH_LONG);
        disconnectLiveClient();
        startCapture(true);
    }

    public int getFrameWidth() {
        return (currentFormat == null)? 0 : currentFormat.getWidth();
    }

    /**
     * A height of 64 is reported as 60, so the 80x64 thermal format appears as 80x60 in previews,
     * pictures and the live stream.
     */
    public int getFrameHeight() {
        int h;
        if (currentFormat == null) {
            h = 0;
        } else {
            h = currentFormat.getHeight();
            if (h == 64) h = 60;
        }
        return h; 
    }

    // internal methods
    private byte[] applyOwliftFilter(byte[] buf) {
        // Only thermal frames are rendered; other frames are returned unchanged.
        byte[] ret = buf;
        if (isOwliftDevice() && !(buf == null)) {
            ret = owliftState.render(ret, getFrameWidth(), getFrameHeight(), bufWidth, bufHeight);
        }
        return ret;
    }

    /**
     * Writes the frame as an RGB_565 bitmap compressed to JPEG at quality 100, so buf must hold at
     * least wx × wy × 2 bytes. pictureRequested is cleared in finally, so every outcome allows the
     * next request.
     */
    private void savePicture(int wx, int wy, byte[]buf) {
        if (!pictureRequested) {
            return;
        }
        try {
            FileOutputStream out = openPictureStream(pictureDir);
            if (out == null) return;
            Bitmap bmp = Bitmap.createBitmap(wx, wy, Bitmap.Config.RGB_565);
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(buf));
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            if (view != null) view.onPictureSaved();
        } catch (IOException e) {
            showMessage(R.string.fail_takepicture, Toast.LENGTH_LONG);
            if (!pictureMode) {
                logErrorException(e.getMessage(), e);
            }
        } finally {
            pictureRequested = false;
        }
    }

    /**
     * In picture mode with a caller-given name, an existing file is deleted and replaced.
     * Otherwise the first free timestamped name is used, trying suffixes up to (999). Returns
     * null, after showing a message, when no file can be made.
     */
    private FileOutputStream openPictureStream(String saveDir) throws FileNotFoundException {
        FileOutputStream out = null;
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.isDirectory()) {
            showMessage(R.string.fail_save_directory, Toast.LENGTH_SHORT);
        } else {
            String filename = null;
            if (pictureMode && pictureFileName != null && pictureFileName.length() > 0) {
                filename = pictureFileName;
                File saveFile = new File(saveDir + '/' + filename);
                if (saveFile.exists() && !saveFile.delete()) {
                    showMessage(R.string.fail_create_file_for_takepicture, Toast.LENGTH_SHORT);
                    return out;
                }
            }
            if (filename == null) {
                Date d = new Date();
                for (int i = 0; i < 1000; i++) {
                    filename = buildFileName(d, i, "usbcamera") + ".jpg";
                    File saveFile = new File(saveDir + '/' + filename);
                    if (!saveFile.exists()) {
                        break;
                    }
                    filename = null;
                }
            }
            if (filename == null) {
                showMessage(R.string.fail_create_file_for_takepicture, Toast.LENGTH_SHORT);
            } else {
                out = new FileOutputStream(new File(dir.getPath(), filename));
            }
        }
        return out;
    }

    /**
     * Looks for MainService by class name among all running services; returns false without a
     * context.
     */
    private boolean isServiceRunning() {
        boolean result = false;
        if (context != null) {
            List<ActivityManager.RunningServiceInfo> svcs = 
                    ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningServices(Integer.MAX_VALUE); 
            for (ActivityManager.RunningServiceInfo svc : svcs) {
                if (MainService.class.getName().equals(svc.service.getClassName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Live streaming always runs unbuffered into a LiveFrameCallback; otherwise frames go to a
     * VideoFrameCallback for this slot. USER_UE formats also pass the renderer's device handle and
     * decode procedure, and the thermal camera is first told the preview size.
     */
    private void startUvcFunc(int idx, boolean live) throws UsbException {
        if (UvcCallback.EncodeType.USER_UE == currentFormat.getEncodeType()) {
            if (isOwliftDevice()) {
                uvcFuncs[idx].setResolution(width, height, bufWidth);
            }
            uvcFuncs[idx].startStream(
                    currentFormat, bufWidth, bufHeight,
                    ((live)? false : bufferedMode), 
                    ((live)? new LiveFrameCallback() : new VideoFrameCallback(idx)),
                    owliftState.getDeviceHandle(), owliftState.getDecodeProc()
            );
        } else {
            uvcFuncs[idx].startStream(
                    currentFormat, bufWidth, bufHeight,
                    ((live)? false : bufferedMode), 
                    ((live)? new LiveFrameCallback() : new VideoFrameCallback(idx))
            );
        }
    }
    
    /**
     * Runs on the StartTask worker. A reconfigured start first tears down and reopens the host.
     * Then, under CAMERA_LOCK, it opens cameras and audio, picks the format, sizes the preview,
     * starts one stream (two in stereo) and the still channel, and marks streaming. After the lock
     * it sets auto exposure and white balance and opens the live client if one is requested.
     */
    private void doStart(boolean reconfig) throws UsbException {
        if (context == null) {
            throw new IllegalStateException();
        }
        if (reconfig) {
            restartCapture();
            frameRateCounter.reset();
            frameCount = 0;
            encType = null;
            usbHost = openUsbHost();
        }
        usbHost.getOptions().setEnabled(false);
        
        long timeoutMSecWaitUntilDeviceFound;
        if (reconfig) {
            // A reconfigured start waits up to 10000 ms for devices to appear; a first start does
            // not wait.
            timeoutMSecWaitUntilDeviceFound = 10000;
        } else {
            timeoutMSecWaitUntilDeviceFound = 0;
        }
        usbHost.addMediaType(MediaType.AUDIO);
        synchronized (CAMERA_LOCK) {
            if (startTask == null) {
                return;
            }
            // Cleared so that openVideoDevices records HD and VGA support again from the camera
            // now attached.
            hasHd720 = false;
            hasVga480 = false;
            openVideoDevices(usbHost, timeoutMSecWaitUntilDeviceFound);
            if (audioEnabled) {
                // USB microphone audio starts only when it will be heard or recorded; the phone
                // microphone starts only for recording.
                if (uacMic && (soundOn || recordSound)) {
                    if (!startUacAudio(usbHost, timeoutMSecWaitUntilDeviceFound)) {
                        logInfo("UacStream error");
                    }
                } else if (!uacMic && recordSound) {
                    startHostMic();
                }
            }
            chooseFormat();
            width = getFrameWidth();
            height = getFrameHeight();
            if (isOwliftDevice()) {
                // thermal frames are shown three times enlarged
                width *= 3;
                height *= 3;
            }
            // Example: 640x480 gives buffers of 1024x512; the thermal 80x60 frame, scaled by three
            // to 240x180, gives 256x256.
            bufWidth = roundUpSize(width);
            bufHeight = roundUpSize(height);
            if (view != null) {
                view.setPreviewSize(width, height, bufWidth, bufHeight);
            }
            applyFlipLR(flipLR, false);
            applyFlipUD(flipUD, false);
            int startCount = 0;
            int length = (uvcFuncs != null)? uvcFuncs.length : 0;
            // Live streaming needs exactly one slot; with two slots every camera streams locally.
            boolean live = (liveConnected && length == 1);
            for (int i = 0; i < length; i++) {
                if (uvcFuncs[i] != null) {
                    if (   getDeviceVid() == QUIRK_VID && getDevicePid() == QUIRK_PID
                    && (getFrameWidth() > WIDTH_VGA || currentFormat.getInterval() > 666666)) {
                        uvcFuncs[i].setBandwidthLevel(2);
                    }
                    // At 30 fps the interval is 10000000 / 30 = 333333. A division by zero would
                    // follow from a saved rate of 0.
                    int interval = 10000000 / streamFrameRate;
                    List<UvcCallback.Format> fmts = uvcFuncs[i].getFormats();
                    // The closest device format at this size and rate replaces the chosen one;
                    // when none matches, the chosen format stays.
                    UvcCallback.Format candidate = findFormat(fmts, interval);
                    if (candidate != null) {
                        currentFormat = candidate;
                    }
                    if (isStereoCamera()) {
                        UsbHelper.setDivider(uvcFuncs[i], 20);
                        UsbHelper.setQueueSize(uvcFuncs[i], 30);
                    } else if (isHdFormat()) {
                        UsbHelper.setQueueSize(uvcFuncs[i], 30);
                    }

                    startUvcFunc(i, live);
                    startCount++;
                    // In single mode only the first filled slot starts; in stereo mode the loop
                    // runs until two have started.
                    if (!isStereoCamera() || startCount >= 2) {
                        break;
                    }
                }
            }
            startUvcStream(currentFormat.getPayloadType());

            startTimeMillis = System.currentTimeMillis();
            // The first-start time is kept across plain starts and reset by a reconfigured one.
            if (reconfig || firstStartTimeMillis == 0) {
                firstStartTimeMillis = startTimeMillis;
            }
            streaming = true;
            if (view != null) {
                view.setStreaming(reconfig);
            }
        }
        // Stereo mode skips these, since they act only on the primary camera.
        if (!isStereoCamera() && UsbHelper.isOpened(uvcFuncs[0])) {
            setAutoExposure(isStabilization());
            setAutoWhiteBalance(isFaceDetection());
        }
        // The live client connects only after the stream runs, since its video size comes from the
        // current format; a failure disconnects and tells the host.
        if (liveConnected && liveClient == null) {
            boolean ok = false;
            try {
                logInfo("connectToLiveServer");
                connectLiveClient();
                ok = true;
            } catch (IOException ioe) {
                logErrorException(ioe.getMessage(), ioe);
                if (view != null) view.showMessage(ioe.getMessage(), Toast.LENGTH_LONG);
            } catch (InterruptedException ie) {
                logErrorException(ie.getMessage(), ie);
                if (view != null) view.showMessage(ie.getMessage(), Toast.LENGTH_LONG);
            } finally {
                if (!ok) disconnectLiveClient();
            }
        }
    }

    /**
     * Looks for the current frame size at the given interval, first with the current payload type
     * and then with the other one, MJPEG against uncompressed; returns null when neither is listed
     * at that size.
     */
    private UvcCallback.Format findFormat(List<UvcCallback.Format> fmts, int interval) {
        UvcCallback.Format candidate;
        if (fmts == null) {
            candidate = null;
        } else {
            candidate = findClosestFormat(
                    fmts,
                    getFrameWidth(), getFrameHeight(),
                    currentFormat.getPayloadType(), currentFormat.getEncodeType(), interval
            ); // could be null
            if (candidate == null) {
                UvcCallback.PayloadType payloadType = UvcCallback.PayloadType.MJPEG;
                if (currentFormat.getPayloadType() == UvcCallback.PayloadType.MJPEG) {
                    payloadType = UvcCallback.PayloadType.UNCOMPRESSED; 
                }
                candidate = findClosestFormat(
                        fmts,
                        getFrameWidth(), getFrameHeight(),
                        payloadType, currentFormat.getEncodeType(), interval
                ); // could be null
            }
        }
        return candidate;
    }

    /**
     * Among formats with the exact size and payload, returns an exact interval match, or else the
     * one with the smallest gap; earlier entries win ties. Example: asking 333333 among 666666 and
     * 1000000 picks 666666, whose gap is 333333. A known encode type is copied onto the result.
     */
    private UvcCallback.Format findClosestFormat(
            List<UvcCallback.Format> fmts,
            int width,
            int height,
            UvcCallback.PayloadType payload,
            UvcCallback.EncodeType encType,
            int interval
    ) {
        UvcCallback.Format candidate = null;
        int candidateGap = 0;
        for (int j = 0; j < fmts.size(); j++) {
            UvcCallback.Format fm = fmts.get(j);
            if (width == fm.getWidth() && height == fm.getHeight() && payload == fm.getPayloadType()) {
                if (interval == fm.getInterval()) {
                   candidate = fm;
                   break;
                } else if (candidateGap == 0) {
                    candidateGap = Math.abs(interval - fm.getInterval());
                    candidate = fm;
                } else {
                    int gap = Math.abs(interval - fm.getInterval());
                    if (gap < candidateGap) {
                        candidateGap = gap;
                        candidate = fm;
                    }
                }
            }
        }
        if (candidate != null && encType != UvcCallback.EncodeType.UNKNOWN) {
            candidate = new UvcCallback.Format(
                    candidate.getPayloadType(), encType, candidate.getWidth(), candidate.getHeight(), candidate.getInterval());
        }
        return candidate;
    }

    /**
     * Keeps startTask, so the reconfigured start that called it is not seen as cancelled.
     */
    private void restartCapture() {
        teardown(true);
    }
    
    /**
     * Clears startTask, so a start that has not yet reached its locked section returns early.
     */
    private void stopCapture() {
        teardown(false);
    }
    
    /**
     * Under CAMERA_LOCK it stops recording, releases devices and audio, tells the view and clears
     * the HD and VGA flags. Only a full stop clears startTask. The live client is disconnected
     * after the lock is released.
     */
    private void teardown(boolean reconfig) {
        synchronized (CAMERA_LOCK) {
            streaming = false;
            if (recorder != null) {
                stopRecording();
            }
            if (usbHost != null) {
                usbHost.releaseDevices();
                devices = null;
                audioDevice = null;
                audioFunc = null;
            }
            if (uacListener != null) {
                uacListener.release();
                uacListener = null;
            }
            if (hostMic != null) {
                hostMic.stop();
                hostMic = null;
            }
            
            if (view != null) {
                view.stopCapture();
            }
            if (!reconfig)
                startTask = null;

            hasHd720 = false;
            hasVga480 = false;
        }
        disconnectLiveClient();
    }

    /**
     * Falls back to the log when no host is attached.
     */
    private void reportError(Throwable t) {
        if (view != null) {
            view.reportError(t);
        } else {
            Log.e(TAG, "error", t);
        }
    }

    /**
     * Messages are dropped without a host; the text is looked up through the manager's context.
     */
    private void showMessage(int msgId, int length) {
        if (view != null) {
            String text = context.getString(msgId);
            view.showMessage(text, length);
        }
    }

    /**
     * Returns an empty set when no single camera is open or when the saved values belong to
     * another vendor and product. Otherwise every control gets its saved value or the unset
     * marker; pan-tilt defaults to the packed minimum.
     */
    private ControlSettingsDialog.ControlSettings loadDeviceSettings() {
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFS_NAME, 0);
        ControlSettingsDialog.ControlSettings settings = new ControlSettingsDialog.ControlSettings();
        
        if (devices == null || devices[0] == null || isStereoCamera()) {
            return settings;
        }
        
        int pid = getDevicePid();
        int vid = getDeviceVid();
        if (pref.getInt(KEY_SETTINGS_PID, -1) != pid 
         || pref.getInt(KEY_SETTINGS_VID, -1) != vid) {
            return settings;
        }       

        for (int i = 0; i < ControlSettingsDialog.getControlCount(); i++) {
            UvcCallback.ControlId ctrlId = ControlSettingsDialog.getControlId(i);
            UvcCallback.ControlId autoCtrlId = ControlSettingsDialog.getAutoControlId(i);
            if (ctrlId == null) continue;
            
            long defVal = NO_VALUE_LONG;
            if (ctrlId == UvcCallback.CameraControl.PAN_TILT_ABSOLUTE) {
                defVal = ControlSettingsDialog.packPanTilt(PAN_TILT_MIN, PAN_TILT_MIN);
            }
            
            long ctrlValue = pref.getLong(ctrlId.toString(), defVal);
            settings.put(ctrlId, ctrlValue);
            
            if (autoCtrlId == null) {
                continue; 
            }
            long autoCtrlValue = pref.getLong(autoCtrlId.toString(), NO_VALUE_LONG);
            settings.put(autoCtrlId, autoCtrlValue);
        }

        return settings;
    }
    
    /**
     * Opens up to two cameras, one per pass, with a selector that returns the first video device
     * not yet taken. Two or more devices with interfaces give two slots; fewer force single mode.
     * Throws IllegalStateException when the needed slot stays empty, records HD and VGA support
     * from the first camera and rotates cameras while switching.
     */
    private void openVideoDevices(final UsbLogin uh, final long timeoutMSecWaitUntilDeviceFound) throws UsbException {
        final HashSet<UsbDevice> opened = new HashSet<UsbDevice>();
        opened.clear();
        if (isStopRequested()) {
            return;
        }
        int devsCount = 1; 
        // Works on a clone, so that dropping devices without interfaces leaves the host's own list
        // untouched.
        UsbDevice.DeviceList tmpdevs = (UsbDevice.DeviceList)uh.getDevices().clone();
        for (int i = tmpdevs.size() - 1; i >= 0; i--) {
            if (tmpdevs.get(i).getInterfaces().size() <= 0) {
                tmpdevs.remove(i);
            }
        }
        // Stereo needs two slots; with one device, stereo mode is turned off, which saves
        // settings.
        if (tmpdevs.size() >= 2) {
            devsCount = 2;
        } else {
            setStereoCamera(false);
        }
        devices = new UsbDevice[devsCount];
        uvcFuncs = new UvcCallback[devsCount];
        int count = 0;
        final HashMap<String, UsbDevice> videos = new HashMap<String, UsbDevice>();
        for (int i = 0; i < tmpdevs.size(); i++) {
            UsbDevice uvcDev;
            try {
                uvcDev = uh.openDevice(
                        hostContext,
                        timeoutMSecWaitUntilDeviceFound, 
                        new UsbLogin.DeviceSelector() {
                            @Override
                            public UsbDevice select(UsbDevice.DeviceList devs) {
                                UsbDevice.DeviceList vdevs = devs.filter(MediaType.VIDEO);
                                if (!vdevs.isEmpty()) {
                                    for (UsbDevice d : vdevs) {
                                        if (opened.contains(d)) continue;
                                        if (videos.get(d.getDeviceName()) != null) continue;
                                        if (d.getInterfaces().size() <= 0) continue;
                                        // Remembering the name keeps the selector from returning
                                        // the same camera on a later pass.
                                        videos.put(d.getDeviceName(), d);
                                        return d;
                                    }
                                }
                                return null;
                            } 
                });
                // The device opened on the first pass is handed to the thermal renderer.
                if (0 == i) {
                    owliftState.setDevice(uvcDev);
                }
            } catch (UsbException e) {
                // A device whose descriptor can't be read is skipped; when no camera is left to
                // pick (the other devices are microphones), opening ends. Any other error aborts it.
                if (e.getErrorCode() == ErrorCode.FAILED_GET_USB_DESCRIPTOR) {
                    // skip a device whose descriptor can't be read
                    continue;
                } else if (e.getErrorCode() == ErrorCode.NO_DEVICE_SELECTED) {
                    break;
                } else {
                    throw e;
                }
            }
            if (uvcDev == null) {
                break;
            }
            // Single mode limits the camera to one stream with timeout 0; stereo cameras get
            // timeout 5.
            if (!isStereoCamera()) {
                uvcDev.setStreamCount(1);
                UsbHelper.setTimeout(uvcDev, 0);
            } else {
                UsbHelper.setTimeout(uvcDev, 5);
            }
            
            UvcCallback uvcFunc = null;
            for (UsbInterface func : uvcDev.getInterfaces()) {
                if (func.getType() == MediaType.VIDEO) {
                    uvcFunc = (UvcCallback)func;
                    if (JPEG_QUIRK_PID == uvcDev.getProductId()) {
                        int[] jpegCheckErr = { 0x75 };
                        UsbHelper.readJpegErrors(uvcFunc, jpegCheckErr);
                    }
                    break;
                }
            }
            // The activity may have finished while the device was opening; the opened device is
            // then left out of the slots.
            if (isStopRequested()) {
                return;
            }
            devices[count] = uvcDev;
            uvcFuncs[count] = uvcFunc;

            opened.add(uvcDev);
            count++;
            // At most two cameras are opened, even when more are attached.
            if (count >= 2)
                break;
         }
        // && binds tighter than ||, so single mode needs slot 0 and stereo mode needs slot 1
        // filled.
        if (   !isStereoCamera() && (uvcFuncs[0] == null) 
            || isStereoCamera() && (uvcFuncs[1] == null) ) {
            devices = null;
            uvcFuncs = null;
            throw new IllegalStateException("No UVC device");
        }

        if (!isStereoCamera()) {
            List<UvcCallback.Format> fmts = uvcFuncs[0].getFormats();
            if (fmts != null) {
                for (int i = 0; i < fmts.size(); i++) {
                    UvcCallback.Format fmt = fmts.get(i);
                    if (fmt.getHeight() == HEIGHT_HD && fmt.getWidth() == WIDTH_HD) {
                        hasHd720 = true;
                    } else if (fmt.getHeight() == HEIGHT_VGA && fmt.getWidth() == WIDTH_VGA) {
                        hasVga480 = true;
                    }
                }
            }
        }
        if (isSwitching()) {
            swapFunctions();
        }
        for (int i = 0; i < uvcFuncs.length; i++) {
            if (uvcFuncs[i] == null) continue;
            for (UvcCallback.Unit unit : uvcFuncs[i].getUnits()) {
               logInfo(unit.getDescription());
            }
        }
    }

    /**
     * True when the host activity is finishing and capture is not meant to stay alive.
     */
    private boolean isStopRequested() {
        return !keepAlive && view != null && view.isFinishing(); 
    }
    
    /**
     * Sorts every host device into video, audio or both. A separate audio-only device is opened
     * and its audio interface used; otherwise the first camera's own audio interface is used.
     * Finding or selecting nothing returns false, other errors propagate, and success sets input
     * volume 50.
     */
    private boolean startAudioDevice(
            UsbLogin uh,
            long timeoutMSecWaitUntilDeviceFound
    ) throws UsbException {
        boolean result = false;
        boolean uacOnlyDevExists = false;
        boolean uvcDevHasUac = false; 
        for (UsbDevice dev : usbHost.getDevices()) {
            boolean isUvc = false;
            boolean isUac = false;
            for (UsbInterface func : dev.getInterfaces()) {
                switch (func.getType()) {
                case VIDEO:
                    isUvc = true;
                    break;
                case AUDIO:
                    isUac = true;
                    break;
                default:
                    break;
                }
            }
            if (isUvc && isUac) {
                uvcDevHasUac = true;
            }
            if (!isUvc && isUac) {
                uacOnlyDevExists = true;
            }
        }

        if (uacOnlyDevExists) {
            try {
                audioDevice = uh.openDevice(
                        hostContext,
                        timeoutMSecWaitUntilDeviceFound, 
                        new UsbLogin.DeviceSelector() {
                            @Override
                            public UsbDevice select(UsbDevice.DeviceList devs) {
                                UsbDevice.DeviceList adevs = devs.filter(MediaType.AUDIO);
                                if (!adevs.isEmpty()) {
                                    for (UsbDevice d : adevs) {
                                        // Skips the first camera, so that the audio device is a
                                        // different one.
                                        if (d != devices[0]) {
                                            return d;
                                        }
                                    }
                                }
                                return null;
                            }
                });
            } catch (UsbException e) {
                if (e.getErrorCode() != ErrorCode.NO_DEVICE_FOUND && e.getErrorCode() != ErrorCode.NO_DEVICE_SELECTED) {
                    throw e;
                } else {
                    return result;
                }
            }
            // Opening may outlast the activity; audioDevice stays set but no audio function is
            // taken.
            if (isStopRequested()) {
                return result;
            }
            for (UsbInterface func : audioDevice.getInterfaces()) {
                if (func.getType() == MediaType.AUDIO) {
                    audioFunc = (UsbAudioInterface)func;
                    break;
                }
            }
        } else if (uvcDevHasUac && devices[0] != null) {
            for (UsbInterface func : devices[0].getInterfaces()) {
                if (func.getType() == MediaType.AUDIO) {
                    audioFunc = (UsbAudioInterface)func;
                    break;
                }
            }
        }
        
        if (audioFunc != null) {
            audioFunc.setInputVolume(50);
            result = true;
        }
        return result;
    }
    
    /**
     * Prefers 44100 Hz, then 48000 Hz, then the first listed configuration; an empty list makes
     * get(0) throw.
     */
    private UsbAudioInterface.AltSettingFormat pickAudioConfig() throws UsbException {
        List<UsbAudioInterface.AltSettingFormat> configs = audioFunc.getInConfigs();
        UsbAudioInterface.AltSettingFormat rc = findAudioConfig(DEFAULT_SAMPLE_RATE, configs);
        if (rc == null) {
            rc = findAudioConfig(48000, configs);
            if (rc == null) {
                rc = configs.get(0);
            }
        }
        return rc;
    }
    
    private UsbAudioInterface.AltSettingFormat findAudioConfig(int freq, List<UsbAudioInterface.AltSettingFormat> configs) {
        for (UsbAudioInterface.AltSettingFormat d : configs) {
            if (d.getSampleRate() == freq) {
                return d;
            }
        }
        return null;
    }
    
    /**
     * Maps formatId to a fixed table of menu entries and builds currentFormat from it. With a
     * single camera, a camera other than the one last saved, or an HD choice it cannot do, resets
     * to VGA MJPEG. A camera without VGA gets HD instead. Unknown ids fall back to the second
     * entry.
     */
    private void chooseFormat() {
        FormatInfo[] fmtInfos = {
                new FormatInfo(R.id.menu_uncomp_owlift, UvcCallback.PayloadType.UNCOMPRESSED, 80, 64,
                        1158301, UvcCallback.EncodeType.USER_UE),
                new FormatInfo(R.id.menu_mjpeg_vga2, UvcCallback.PayloadType.MJPEG, WIDTH_VGA, HEIGHT_VGA, 1000000),
                new FormatInfo(R.id.menu_mjpeg_vga3, UvcCallback.PayloadType.MJPEG, WIDTH_VGA, HEIGHT_VGA, 666666),
                new FormatInfo(R.id.menu_mjpeg_vga4, UvcCallback.PayloadType.MJPEG, WIDTH_VGA, HEIGHT_VGA, 333333),
                new FormatInfo(R.id.menu_mjpeg_hd2, UvcCallback.PayloadType.MJPEG, WIDTH_HD, HEIGHT_HD, 1000000),
                new FormatInfo(R.id.menu_mjpeg_hd3, UvcCallback.PayloadType.MJPEG, WIDTH_HD, HEIGHT_HD, 666666),
                new FormatInfo(R.id.menu_uncomp_vga, UvcCallback.PayloadType.UNCOMPRESSED, WIDTH_VGA, HEIGHT_VGA, 333333),
                new FormatInfo(R.id.menu_uncomp_hd, UvcCallback.PayloadType.UNCOMPRESSED, WIDTH_HD, HEIGHT_HD, 333333)
        };
        FormatInfo fmtInfo = null;
        
        if (!isStereoCamera() && devices != null && devices[0] != null) {
            if (  getDevicePid() != savedProductId || getDeviceVid() != savedVendorId
                || isHdFormat() && !checkHdSupport(devices[0])) { 
                formatId = R.id.menu_mjpeg_vga3;
                // The special camera without the 666666 VGA format falls back to the 333333 VGA
                // entry.
                if (   getDeviceVid() == QUIRK_VID && getDevicePid() == QUIRK_PID
                 && !hasVga15fps()) {
                    formatId = R.id.menu_mjpeg_vga4;
                }
            	// A payload priority of 1 overrides the MJPEG default with uncompressed VGA.
            	if (getPayloadPriority() == 1)
            		formatId = R.id.menu_uncomp_vga;
            }
            if (!isHdFormat() && !checkVgaSupport(devices[0])) {
                // A camera that lists no 640x480 format is moved to HD MJPEG, or to uncompressed
                // HD under payload priority 1.
                formatId = R.id.menu_mjpeg_hd3;
            	if (getPayloadPriority() == 1)
            		formatId = R.id.menu_uncomp_hd;
            }
        }
        if (formatId != R.id.menu_uncomp_owlift) logInfo("format id " + formatId); 
            
        for (FormatInfo fi : fmtInfos) {
            if (fi.menuId == formatId) {
                fmtInfo = fi;
                break;
            }
        }
        if (fmtInfo == null) {
            fmtInfo = fmtInfos[1];
        }
        if (fmtInfo == null) {
            throw new IllegalArgumentException();
        }
        currentFormat = fmtInfo.toFormat();
        // Only the first choice after construction is checked against the device's format list.
        if (firstRun) {
            firstRun = false;
            syncFormat();
        }
    }

    /**
     * Needs hasHd720, recorded by openVideoDevices, and an id pair that is not in
     * EXCLUDED_DEVICES.
     */
    private boolean checkHdSupport(UsbDevice usbDev) {
        boolean result = false; 
        if (usbDev != null && hasHd720) {
            final int pid = usbDev.getProductId();
            final int vid = usbDev.getVendorId();
            for(int i = 0; i < EXCLUDED_DEVICES.length; i++) {
                if (vid == EXCLUDED_DEVICES[i][0] && pid == EXCLUDED_DEVICES[i][1]) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    private boolean checkVgaSupport(UsbDevice usbDev) {
        return (usbDev == null)? false : hasVga480;
    }

    /**
     * When the device does not list the chosen format exactly, replaces it with the nearest
     * same-size format, or else the device's first format, and saves. Skipped when no camera is
     * open or the device lists no formats.
     */
    private void syncFormat() {
        List<UvcCallback.Format> fmts;
        try {
            if (uvcFuncs[0] == null) {
                return;
            }
            fmts = uvcFuncs[0].getFormats();
        } catch (UsbException e) {
            logErrorException("error", e);
            return;
        }
        if (!fmts.isEmpty()) {
            boolean found = false;
            for (UvcCallback.Format fmt : fmts) {
                if (fmt.equals(currentFormat)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                currentFormat = findFormat(fmts, currentFormat.getInterval());
                if (currentFormat == null) {
                    try {
                        currentFormat = uvcFuncs[0].getFormats().get(0);
                    } catch (UsbException e) {
                        currentFormat = fmts.get(0);
                    }
                }
                saveSettings();
            }
        }
    }
    
    /**
     * Below 256 gives 256, below 512 gives 512, below 1024 gives 1024, and anything larger gives
     * 2048. So 480 gives 512, 640 gives 1024, 1280 gives 2048, and exactly 256 gives 512.
     */
    private int roundUpSize(int x) {
        return (x >= 256)? ((x < 512)? 512 : ((x < 1024)? 1024 : 2048)) : 256;
    }

    /**
     * Starts MainService at most once and records it; it needs a context.
     */
    private void startService() {
        if (context == null) {
            throw new IllegalStateException();
        }
        if (!serviceRunning) {
            logInfo("start service");
            context.startService(new Intent(context, MainService.class));
            serviceRunning = true;
        }
    }

    /**
     * Stops MainService only if it is recorded as running; it needs a context.
     */
    private void stopService() {
        if (context == null) {
            throw new IllegalStateException();
        }
        if (serviceRunning) {
            logInfo("stop service");
            context.stopService(new Intent(context, MainService.class));
            serviceRunning = false;
        }
    }
    
    /**
     * Sets up the still channel on the first camera with the stream's payload type. Non-thermal
     * cameras get stills of 1280x720 for HD format ids and 640x480 otherwise, delivered to a
     * PictureCallback.
     */
    private void startUvcStream(UvcCallback.PayloadType payload) throws UsbException {
        if (!isStereoCamera()) {
            uvcFuncs[0].setStillFormat(payload, false);
            if (!isOwliftDevice()) {
                int wx = WIDTH_VGA;
                int wy = HEIGHT_VGA;
                if (isHdFormat()) {
                    wx = WIDTH_HD;
                    wy = HEIGHT_HD;
                }
                uvcFuncs[0].startStill(
                    wx, wy, wx, wy, true, new PictureCallback()
                );
            }
        }
    }

    /**
     * baseName followed by a 14-character timestamp of year, month, day, hour, minute and second
     * from the current clock; a nonzero count appends, for example, (2).
     */
    private static String buildFileName(Date d, int count, String baseName) {
        String postfix = "";
        if (count != 0) {
            postfix = "(" + count + ')';
        }
        Calendar calendar = Calendar.getInstance();
        return
            baseName + 
                String.format(
                    "%4d%02d%02d%02d%02d%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND)
            ) + postfix;
    }

    /**
     * After opening audio, picks an input configuration, reapplies the saved volume over the 50
     * set during opening, starts input into a new UacAudioListener and publishes the configuration
     * as audioStream.
     */
    private boolean startUacAudio(
            UsbLogin usbHost, 
            long timeoutMSecWaitUntilDeviceFound
    ) throws UsbException {
        boolean result;
        
        if (!startAudioDevice(usbHost, timeoutMSecWaitUntilDeviceFound)) {
             result = false;
        } else {
            UsbAudioInterface.AltSettingFormat inConfig = pickAudioConfig();
            setMicVolume(micVolume);
            uacListener = new UacAudioListener(inConfig);
            audioFunc.startInput(inConfig.getSampleRate(), uacListener);
            audioStream = inConfig;
            result = true; 
        }
        return result;
    }

    private int getNotificationIcon() {
        return R.drawable.ic_launcher;
    }
    
    private void setRecordingFile(String fileName) {
        this.recordingFile = fileName;
    }
    
    /**
     * Taken under CAMERA_LOCK so that a host is not opened in the middle of a start or teardown.
     */
    private UsbLogin openUsbHost() throws UsbException {
        synchronized (CAMERA_LOCK) {
            return UsbLogin.open(context);
        }
    }

    /**
     * Sets or clears the given bits, leaving the other flags alone.
     */
    private void setStatusFlag(int status, boolean on) {
        if (on) {
            statusFlags |= status;
        } else {
            statusFlags &= ~status; 
        }
    }
    
    /**
     * Uses the saved list when it is not empty. Otherwise it probes each candidate rate, keeping
     * those with a positive buffer size (getMinBufferSize returns negative error codes), adds
     * 44100 when none pass, and saves the list so that probing happens only once.
     */
    private void initSampleRates(Set<String> list) {
        if (list != null && list.size() > 0) {
           sampleRates = list;
        } else {
           sampleRates = new HashSet<String>();
           for (int i = 0; i < SAMPLE_RATES.length; i++) {
               int bs = AudioRecord.getMinBufferSize(
                       SAMPLE_RATES[i], 
                       2, 
                       UsbUtil.toPcmEncoding(2)
               ); 
               if (bs > 0) {
                   sampleRates.add(String.valueOf(SAMPLE_RATES[i]));
               }
           }
           if (sampleRates.size() <= 0) {
               sampleRates.add(String.valueOf(DEFAULT_SAMPLE_RATE));
           }
           if (context == null) {
               throw new IllegalStateException();
           }
           SharedPreferences pref = context.getSharedPreferences(DEFAULT_PREFS_NAME, 0);
           SharedPreferences.Editor e = pref.edit();
           e.putStringSet(KEY_SAMPLERATE_LIST, sampleRates);
           e.commit();
        }
    }
    
    /**
     * Replaces any existing client, creates a video stream at the current frame size and an audio
     * output played by LiveAudioSink, then connects with the camera id and the previous session,
     * which is null on the first connect. Any failure disconnects, restarts capture and rethrows.
     */
    private void connectLiveClient() throws IOException, InterruptedException {
        boolean ok = false;
        try {
            if (liveClient != null) {
                liveClient.disconnect();
            }
            liveClient = new MediaSession(new MediaSession.ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    if (view != null) view.showMessage(e.getMessage(), Toast.LENGTH_LONG);
                    disconnectLiveClient();
                    // A session error drops the live link and restarts capture without it.
                    restartAll();
                }
            });
            liveStream = liveClient.createVideoStream(
                    new VideoFormat(
                        getFrameWidth(), getFrameHeight(),
                        333333
                    ),
                    200 * 1024,
                    2
            );
            liveConfig = liveClient.createAudioOutput(64 * 1024, 10, new LiveAudioSink());
            liveClient.connect(serverAddr, 5701, camId, liveSession);
            liveSession = liveClient.getSession();
            ok = true;
            // A kept-alive live session starts MainService as recording does.
            if (keepAlive && !serviceRunning) {
                startService();
            }
        } catch (IOException ioe) {
            disconnectLiveClient();
            restartAll();
            throw ioe;
        } catch (InterruptedException ie) {
            disconnectLiveClient();
            restartAll();
            throw ie;
        } finally {
            if (!ok) disconnectLiveClient(); 
        }
    }
    
    /**
     * Tears capture down and queues a reconfigured start.
     */
    void restartAll() {
        restartCapture();
        startCapture(true);
    }
    
    /**
     * Does nothing without a client; otherwise clears the live flag, closes the session and saves,
     * so the next start runs without live.
     */
    private void disconnectLiveClient() {
        if (liveClient != null) {
            liveConnected = false;
            liveClient.disconnect();
            liveClient = null;
            liveStream = null;
            liveConfig = null;
            saveSettings();
        }
    }
    
    /**
     * Runs the scan on a new thread, so that the caller is not blocked; the flag turns away
     * further requests until the thread finishes.
     */
    public void runOnePush() {
        UvcCallback uvc = getPrimaryFunc();
        if (uvc == null || !UsbHelper.isOpened(uvc) || onePushRunning) {
            return;
        }

        onePushRunning = true;
        Thread t = new Thread() {
            @Override
            public void run() {
                UsbHelper.setScanArea(getPrimaryFunc(), scanRange, adjacentScan);
                showMessage(R.string.onepush_end_message, Toast.LENGTH_SHORT);
                onePushRunning = false;
            }
        };
        t.start();
    }
    
    public boolean isOnePushSupported() {
        UvcCallback uvc = getPrimaryFunc();
        return uvc != null ? UsbHelper.isOpened(uvc) : false;
    }
    
    public void setAutoExposure(boolean exec) {
        UvcCallback uvc = getPrimaryFunc();
        if (uvc == null || !UsbHelper.isOpened(uvc)) {
            return;
        }

        UsbHelper.setAutoExposure(uvc, exec);
    }
    
    public void setAutoWhiteBalance(boolean exec) {
        UvcCallback uvc = getPrimaryFunc();
        if (uvc == null || !UsbHelper.isOpened(uvc)) {
            return;
        }

        UsbHelper.setAutoWhiteBalance(uvc, exec);
    }

    /**
     * Moves zoom by one percent of the control's range, at least 1, clamped to its limits.
     * Example: range 0 to 500 gives step 5, and 0 to 80 gives step 1. Failures are ignored; stereo
     * mode does nothing.
     */
    public void zoomStep(boolean up) {
        if (isStereoCamera()) {
            return;
        }

        UvcCallback.Unit cameraCtrlUnit =  uvcFuncs[0].getCameraTerminal();
        UvcCallback.Control zoomCtrl = cameraCtrlUnit.getControl(UvcCallback.CameraControl.ZOOM_ABSOLUTE);
        if (zoomCtrl == null || !zoomCtrl.isSupported() || !zoomCtrl.isSettable()) {
            return;
        }
        
        long cur = zoomCtrl.getCurrent();
        long max = zoomCtrl.getMax();
        long min = zoomCtrl.getMin();
        // step is one percent of the range, at least 1
        long step = 1;
        if (max - min > 100) {
            step = (max - min) / 100;
        }
        
        if (up) {
            cur += step;
        } else {
            cur -= step;
        }
        if (cur > max) {
            cur = max;
        } else if (cur < min) {
            cur = min;
        }
        
        try {
            zoomCtrl.setValue(cur);
        } catch (UsbException e) {
        }
    }

    /**
     * Shared base of the video frame listeners; postMessage sends message 1 with the given id to
     * the host, or shuts everything down when no host is attached.
     */
    abstract class BaseFrameCallback implements UvcCallback.FrameListener {

        void postMessage(int messageId) {
            if (view == null) {
                shutdown();
            } else {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.arg1 = messageId;
                view.postMessage(msg);
            }
        }

        @Override
        public abstract void onFrame(UvcCallback.FrameBuffer buf) throws UsbException;

        @Override
        public abstract void onError(Throwable t);
    }
    
    /**
     * Sends raw frames to the live stream and, with a host attached, converts each one into an RGB
     * preview buffer.
     */
    private class LiveFrameCallback extends BaseFrameCallback {

        @Override
        public void onFrame(UvcCallback.FrameBuffer buf) throws UsbException {
            frameRateCounter.tick();
            frameCount++;
            
            if (liveStream != null) {
                liveStream.enqueueData(buf.getData(), buf.getLength());
            }

            // update screen
            if (view != null) {
                // Allocated on the first frame as bufWidth × frame height × 3 bytes, so 640x480
                // gives 1024 × 480 × 3 bytes.
                if (rgbBuffer == null) {
                    rgbBuffer = new byte[bufWidth * getFrameHeight() * 3];
                    errorBuffer = new int[1];
                }
                try {
                    UsbUtil.transformImage(
                            getFrameWidth(), getFrameHeight(), buf.getLength(), buf.getData(),
                            bufWidth, 
                            flipLR, flipUD, rgbBuffer, errorBuffer
                    );
                } catch (UsbException ex) {
                    // A frame that fails to convert is dropped without notice.
                    return;
                }
                
                byte[] data = applyOwliftFilter(rgbBuffer);
                if (view != null) {
                    view.onFrameReceived(data);
                }
            }
        }

        /**
         * STOPPED errors stay silent; the trial-expiry, transfer and size errors map to messages.
         * A UsbException stops recording, and only errors with a message id are posted to the
         * host.
         */
        @Override
        public void onError(Throwable t) {
            logInfo("onException");
            int finishMessageId = 0;
            if (!(t instanceof UsbException)) {
                logErrorException(t.getMessage(), t);
            } else if (t instanceof UsbException && ((UsbException)t).getErrorCode() != ErrorCode.STOPPED) {
                if (((UsbException)t).getErrorCode() == ErrorCode.ERROR_OUT_OF_PERIOD1) {
                    finishMessageId = R.string.trial_timeout;
                } else if (((UsbException)t).getErrorCode() == ErrorCode.USB_TRANSFER_ERROR) {
                    finishMessageId = R.string.transfer_error;
                } else if (((UsbException)t).getErrorCode() == ErrorCode.RECORD_SIZE_OVER) {
                    finishMessageId = R.string.stop_recording;
                }
                logErrorException(t.getMessage(), t);
            }
            if (view == null) {
                shutdown();
            } else {
                if (recording && t instanceof UsbException) {
                    stopRecording();
                }
                if (finishMessageId != 0) {
                    postMessage(finishMessageId);
                }
            }
        }
        
        private byte[] rgbBuffer;
        private int[] errorBuffer;
    }
    
    /**
     * Draws frames for slot funcIndex. Stereo frames go to the host unchanged; single-camera
     * frames pass through thermal rendering, and may be saved as a picture or copied back into the
     * frame buffer while recording.
     */
    class VideoFrameCallback extends BaseFrameCallback {

        private int funcIndex = 0; 
        
        VideoFrameCallback(int idx) {
            super();
            funcIndex = idx;
        }

        /**
         * Frames are counted even while a start is in progress, but they are drawn only once
         * startingBusy is clear.
         */
        @Override
        public void onFrame(UvcCallback.FrameBuffer buf) {
            frameRateCounter.tick();
            frameCount++;
            
            // update screen
            if (view != null && !startingBusy) {
                if (isStereoCamera()) {
                    view.onCameraFrameReceived(buf, funcIndex);
                } else {
                    byte[] data = applyOwliftFilter(buf.getData());
                    if (isOwliftDevice()) {
                        if (pictureRequested) {
                            // Two bytes per pixel; copyCropped removes the stride padding, so a
                            // 240x180 preview in a 256-wide buffer becomes 240 × 180 × 2 bytes.
                            byte[] pictureBuf = new byte[width * height * 2];
                            copyCropped(width, height, bufWidth, width, data, pictureBuf);
                            savePicture(width, height, pictureBuf);
                        } else if (isRecording()) {
                            // The copy is limited to the shorter of the two buffers, so it cannot
                            // run past the frame buffer.
                            int len = data.length;
                            if (len > buf.getLength()) len = buf.getLength();
                            System.arraycopy(data, 0, buf.getData(), 0, len); 
                        }
                        owliftState.stopDecoder();
                    }
                    view.onFrameReceived(data);
                }
            }
        }
        
        // copies h rows of w 16-bit pixels from a buffer with a row stride of sdw pixels
        private void copyCropped(int w, int h, int sdw, int ddw, byte[] src, byte[] dst) {
            int offset = 0;
            int dstOffset = 0;
            for (int i = 0; i < h; i++) {
                System.arraycopy(src, offset, dst, dstOffset, w * 2);
                // Example: w 240 and sdw 256 copy 480 bytes per row and move the source forward by
                // 512 bytes.
                offset += sdw * 2;
                dstOffset += w * 2;
            }
        }
 
        /**
         * Unlike the live listener, this stops recording on any error and always posts to the
         * host, with id 0 when no message applies.
         */
        @Override
        public void onError(Throwable t) {
            logInfo("onException");
            int finishMessageId = 0;
            if (!(t instanceof UsbException)) {
                logErrorException(t.getMessage(), t);
            } else if (t instanceof UsbException && ((UsbException)t).getErrorCode() != ErrorCode.STOPPED) {
                if (((UsbException)t).getErrorCode() == ErrorCode.ERROR_OUT_OF_PERIOD1) {
                    finishMessageId = R.string.trial_timeout;
                } else if (((UsbException)t).getErrorCode() == ErrorCode.USB_TRANSFER_ERROR) {
                    finishMessageId = R.string.transfer_error;
                } else if (((UsbException)t).getErrorCode() == ErrorCode.RECORD_SIZE_OVER) {
                    finishMessageId = R.string.stop_recording;
                }
                logErrorException(t.getMessage(), t);
            }
            if (view == null) {
                shutdown();
            } else {
                if (recording) {
                    stopRecording();
                }
                postMessage(finishMessageId);
            }
        }

    }

    /**
     * Plays USB microphone input through an AudioTrack that starts in the constructor; buffers are
     * written only while uacMic and soundOn are both set.
     */
    class UacAudioListener implements UsbAudioInterface.StreamListener {

        private AudioTrack track;

        UacAudioListener(UsbAudioInterface.AltSettingFormat config) {
            int chCfg = UsbUtil.toOutChannelConfig(config.getChannelCount()); 
            int bufSize = AudioTrack.getMinBufferSize(
                    config.getSampleRate(),
                    chCfg,
                    config.getPcmEncoding() 
            );
            track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    config.getSampleRate(),
                    chCfg,
                    config.getPcmEncoding(),
                    bufSize,  
                    AudioTrack.MODE_STREAM
            );
            track.play();
        }

        /** Ends playback once the stream is torn down. */
        void release() {
            // Clearing the field before releasing makes later onBuffer calls skip writing.
            AudioTrack current = track;
            track = null;
            current.release();
        }

        @Override
        public void onBuffer(UsbAudioInterface.UsbBuffer buf) {
            AudioTrack current = track;
            if (uacMic && current != null && soundOn) {
                current.write(buf.getData(), 0, buf.getLength());
            }
        }

        /**
         * Any error ends playback and posts the stop message; a UsbException also stops recording
         * first.
         */
        @Override
        public void onError(Throwable t) {
            if (t instanceof UsbException) {
                if (recording) {
                    stopRecording();
                }
                logErrorException(t.getMessage(), t);
            } else {
                logErrorException(t.getMessage(), t);
            }

            postStopMessage();
        }

        private void postStopMessage() {
            if (view == null) {
                shutdown();
            } else {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.arg1 = 0;
                view.postMessage(msg);
            }
        }
    }
    
    /**
     * Saves still frames at the size startUvcStream asked for; thermal frames are frame-width by
     * 60, which matches getFrameHeight.
     */
    class PictureCallback implements UvcCallback.FrameListener {

        @Override
        public void onError(Throwable t) {
            pictureRequested = false;
            reportError(t);
        }

        @Override
        public void onFrame(UvcCallback.FrameBuffer buf) throws UsbException {
            int wx = WIDTH_VGA;
            int wy = HEIGHT_VGA;
            if (isHdFormat()) {
                wx = WIDTH_HD;
                wy = HEIGHT_HD;
            }
            if (isOwliftDevice()) {
                wx = getFrameWidth();
                wy = 60;
            }
            savePicture(wx, wy, buf.getData());
        }
        
    }
    
    /**
     * Worker half of toggleBackground: releases the devices off the UI thread, then restarts
     * capture on it.
     */
    class BackgroundTask extends AsyncTask<Integer, Exception, Integer> {
        
        @Override
        protected Integer doInBackground(Integer... params) {
            releaseDevices();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // toggleBackground has already toggled FLAG_BACKGROUND by the time this runs on the UI
            // thread. Background MJPEG capture therefore runs unbuffered into a fresh FrameQueue.
            setBufferedMode(!isBackground() || getFormat().getPayloadType() != UvcCallback.PayloadType.MJPEG);
            // The foreground drops the queue; the background gets a fresh FrameQueue, and a
            // failure to build one skips the restart and the connected notice.
            if (!isBackground()) {
                setCaptureQueue(null);
            } else {
                try {
                    setCaptureQueue(new FrameQueue());
                } catch (Exception e) {
                    return;
                }
            }
            startCapture(true);
            if (view != null) {
                view.onUsbConnected(); 
            }
        }
    }
    
    /**
     * onPreExecute marks startingBusy and tells the host that USB is disconnected, which needs
     * view; doStart runs on the worker; exceptions are published as progress and reported on the
     * UI thread; onPostExecute starts the host's capture and clears the busy and changing flags.
     */
    class StartTask extends AsyncTask<Integer, Exception, Integer> {

        private boolean reconfig;

        @Override
        protected Integer doInBackground(Integer... params) {
            return startInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onStartDone(result);
        }

        @Override
        protected void onProgressUpdate(Exception... values) {
            onStartError(values);
        }
        
        StartTask(boolean reconfig) { 
            this.reconfig = reconfig;
        }

        protected void onStartDone(Integer result) {
            if (view != null) {
                view.startCapture();
            }
            setChanging(false);
            UsbCameraManager.this.startingBusy = false;
        }

        @Override
        protected void onPreExecute() {
            UsbCameraManager.this.startingBusy = true;
            view.onUsbDisconnected();
        }

        /**
         * Errors are caught and reported, so the result is always 0 and onPostExecute always runs.
         */
        protected Integer startInBackground(Integer... params) {
            try {
                state = StartState.STARTING;
                doStart(reconfig);
            } catch (Exception e) {
                logErrorException(e.getMessage(), e);
                publishProgress(e);
            } finally {
                state = StartState.START_END;
               if (state != StartState.WAITING) {
                   state = StartState.INIT;
                }
            }
            return 0;
        }

        protected void onStartError(Exception... values) {
            reportError(values[0]);
        }
        
    }
    
    /**
     * One menu entry describing a requested format; toFormat includes the encode type only when
     * one was given.
     */
    class FormatInfo {
        int menuId;
        UvcCallback.PayloadType payload;
        int width;
        int height;
        int interval;
        UvcCallback.EncodeType encType = UvcCallback.EncodeType.UNKNOWN;

        FormatInfo(int menuId, UvcCallback.PayloadType payloadType, int wx, int wy, int intvl) {
            this.menuId = menuId;
            this.payload = payloadType;
            this.width = wx;
            this.height = wy;
            this.interval = intvl;
        }

        FormatInfo(int menuId, UvcCallback.PayloadType payloadType, int wx, int wy, int intvl, UvcCallback.EncodeType ue) {
            this(menuId, payloadType, wx, wy, intvl);
            this.encType = ue;
        }

        UvcCallback.Format toFormat() {
            return (encType == UvcCallback.EncodeType.UNKNOWN)?
               new UvcCallback.Format(payload, width, height, interval) :
               new UvcCallback.Format(payload, encType, width, height, interval);
        }
    }

    /**
     * Plays audio from the live server. onStart builds an AudioTrack from the live output's
     * channels, sample size and rate at 0.9 volume. onStop marks playback stopped before
     * releasing, so that onFrame stops writing.
     */
    class LiveAudioSink implements FrameCallback {

        @Override
        public void onStart() throws IOException {
            int chCfg = UsbUtil.toOutChannelConfig(liveConfig.getChannels());
            int enc = UsbUtil.toPcmEncoding(liveConfig.getBytesPerSample());
            int freq = liveConfig.getSampleRate();
            int bufSize = AudioTrack.getMinBufferSize(freq, chCfg, enc);
            AudioTrack newTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    freq,
                    chCfg,
                    enc,
                    bufSize,  
                    AudioTrack.MODE_STREAM
            );
            newTrack.setStereoVolume(0.9f, 0.9f);
            newTrack.play();
            track = newTrack;
        }
        
        @Override
        public void onStop() {
            stopped = true;
            track.release();
            track = null;
        }

        @Override
        public void onFrame(byte[] data, int len, long timestamp, byte[] meta) {
            if (!stopped) {
                track.write(data, 0, len);
            }
        }
        
        private AudioTrack track;
        private boolean stopped;
    }

    /**
     * Progress marker for a start: set to STARTING before doStart and moved on in
     * startInBackground's finally block.
     */
    private enum StartState { INIT, STARTING, START_END, WAITING }

}
