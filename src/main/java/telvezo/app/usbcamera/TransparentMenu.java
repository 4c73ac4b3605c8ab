/*
 * Draws a translucent overlay menu on its own surface while capturing. The icon for the current
 * choice sits at the top right, and three circles at the bottom centre show which of picture,
 * video or settings is current. navigateMenu steps the choice within that range and redraws only
 * on change. selectMenuItem hands the current choice to the activity's options handler if that
 * item is enabled. surfaceChanged draws the menu in fullscreen mode and clears it otherwise.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TransparentMenu extends SurfaceView implements SurfaceHolder.Callback {
    public static final int MENU_PICTURE = 1;
    public static final int MENU_VIDEO = 2;
    public static final int MENU_SETTINGS = 3;
    public static final int MENU_MIN = 1;
    public static final int MENU_MAX = 3;
    
	private static final int MARGIN = 10;
	private static final int SPACING = 10;
	
	private boolean fullscreen = false;
	private UsbCameraManager app = null;

    /**
     * These initializers run after the superclass constructor, so getContext already returns the
     * application context passed up; the constructor body then rescales these icons.
     */
    private Bitmap settingsIcon = BitmapFactory.decodeResource(getContext().getResources(), android.R.drawable.ic_menu_preferences);
    private Bitmap cameraIcon = BitmapFactory.decodeResource(getContext().getResources(), android.R.drawable.ic_menu_camera);
    
    private Bitmap videoStartIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_menu_video_start);
    private Bitmap videoStopIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_menu_stop);

    private MainActivity activity = null;
    
    // 1:picture, 2:video, 3:settings
    private int menuType;
    
    /**
     * The context must be a MainActivity, since it is cast for menu-state queries, while the view
     * itself is built on the application context.
     */
    public TransparentMenu(Context context, UsbCameraManager app) {
        super(context.getApplicationContext());

        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        setFocusable(true);
        
        this.app = app;
        this.activity = (MainActivity) context;

        Matrix mtx = new Matrix();
        float rszRatio = 2.0f;

        // Doubling both axes makes a 48-pixel icon 96 pixels wide; the video icons are then
        // stretched to the scaled camera icon's size so all choices match.
        mtx.postScale(rszRatio, rszRatio);
        settingsIcon = Bitmap.createBitmap(settingsIcon, 0, 0, settingsIcon.getWidth(), settingsIcon.getHeight(), mtx, true);
        cameraIcon = Bitmap.createBitmap(cameraIcon,0, 0, cameraIcon.getWidth(), cameraIcon.getHeight(), mtx, true);
        
        videoStartIcon = Bitmap.createScaledBitmap(videoStartIcon, cameraIcon.getWidth(), cameraIcon.getHeight(), false);
        videoStopIcon = Bitmap.createScaledBitmap(videoStopIcon, cameraIcon.getWidth(), cameraIcon.getHeight(), false);
        
        
        // menuType is only assigned here and in setMenuType, so it stays within 1 to 3.
        menuType = MENU_PICTURE;
    }
    
    public void setMenuType(int menuType) {
        // Out-of-range values are pinned to the nearest end: 0 becomes 1 and 4 becomes 3, so
        // navigation stops at the ends instead of wrapping.
        if(menuType <= MENU_MIN) {
            this.menuType = MENU_MIN;
        } else if(menuType >= MENU_MAX) {
            this.menuType = MENU_MAX;
        } else {
            this.menuType = menuType;
        }
    }
    
    public int getMenuType() {
        return menuType;
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        app.logInfo("surfaceChanged "+fullscreen);
    	if (fullscreen)
    		drawMenu();
    	else
    		clear(null);
    }

    @Override
    public boolean performClick() {
      return super.performClick();                
    }    
    
    void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * A null canvas means this call locks and posts its own; a canvas passed in belongs to the
     * caller, which must unlock it. Clearing with CLEAR mode resets every pixel to fully
     * transparent.
     */
    void clear(Canvas canvas) {
		boolean unlockCanvas = false;
		
        if (null == canvas) {
        	canvas = getHolder().lockCanvas();
        	unlockCanvas = true;
        }
        if (null != canvas) {
        	canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            if (unlockCanvas)
            	getHolder().unlockCanvasAndPost(canvas);
        }
    }

    void navigateMenu(boolean isRight) {
        int oldMenuType = menuType;
        
        if(isRight) {
            setMenuType(menuType + 1);
        } else {
            setMenuType(menuType - 1);
        }

        if(oldMenuType != menuType) {
            drawMenu();
        }
    }
    
    
    void drawMenu() {
		// Without a manager, or while not capturing, the surface is left as it is.
		if (null == app || !app.isCapturing()) {
			return;
		}

		Canvas canvas = getHolder().lockCanvas();
		if (null == canvas) {
			return;
		}
		
		app.logInfo("doDraw");
        // The locked canvas is passed in so clear does not lock a second time; this method posts
        // it at the end.
        clear(canvas);
    
        final int cw = canvas.getWidth();
        final int ch = canvas.getHeight();

        Paint paint = new Paint();
        // Half opacity is used for an icon whose menu item is disabled; enabled items are raised
        // to 192 below.
        paint.setAlpha(128);
        
        Bitmap icon = null;
        boolean selected = false;

        switch(menuType) {
            case MENU_PICTURE:
                icon = cameraIcon;
                selected = activity.isMenuEnabled(R.id.menu_take_picture);
                break;
                
            case MENU_VIDEO:
                if(!app.isRecording()){
                	icon = videoStartIcon;
                } else {
                	icon = videoStopIcon;
                }
                selected = activity.isMenuEnabled(R.id.menu_video);
                break;

            case MENU_SETTINGS:
                icon = settingsIcon;
                if(!MainActivity.isOwliftBuild()) {
                    selected = activity.isMenuEnabled(R.id.menu_othersettings_icon);
                } else {
                    selected = activity.isMenuEnabled(R.id.menu_owliftsettings_icon);
                }
                break;
        }

        // Because menuType is always 1 to 3, one case always sets icon.
        if(icon != null) {
	        if(selected) {
	        	paint.setAlpha(192);
	        }
	        
	        int xpos = 0;
	        
	        xpos += icon.getWidth() + MARGIN;
	
	        // The icon is right-aligned with a MARGIN gap: with a 1280-wide canvas and a 96-pixel
	        // icon, x is 1280 - 106 = 1174 and y is 10.
	        canvas.drawBitmap(icon, cw - xpos, MARGIN, paint);
	
	        // A 96-pixel settings icon and ch 720 give RADIUS 16, ch*2/100 = 14, X_OFFSET 46 and
	        // Y_OFFSET 30, so the circles sit 46 pixels apart and 30 above the bottom.
	        final int RADIUS = settingsIcon.getWidth() / 6;
	        final int X_OFFSET = RADIUS * 2 + ch * 2/100;
	        final int Y_OFFSET = ch * 2/100 + RADIUS;
	        
	        Paint white = new Paint();
	        white.setColor(Color.WHITE);
	        white.setAlpha(128);
	        
	        Paint gray = new Paint();
	        gray.setColor(Color.GRAY);
	        gray.setAlpha(192);
	        
	        // one indicator circle per menu type, the current one highlighted
	        int i = 1;
	        // From left to right, the circles stand for picture, video and settings; i counts
	        // along with them, so the one equal to menuType is drawn white.
	        Paint p = (i == menuType ? white : gray);
	        canvas.drawCircle(cw / 2 - X_OFFSET, ch - Y_OFFSET, RADIUS, p); i++;
	        p = (i == menuType ? white : gray);
	        canvas.drawCircle(cw / 2, ch - Y_OFFSET, RADIUS, p); i++;
	        p = (i == menuType ? white : gray);
	        canvas.drawCircle(cw / 2 + X_OFFSET, ch - Y_OFFSET, RADIUS, p);
	
	        getHolder().unlockCanvasAndPost(canvas);
        }
    }
    
    /**
     * Returns true only when an enabled menu item was found and passed to onOptionsItemSelected; a
     * disabled choice returns false and nothing happens.
     */
    boolean selectMenuItem() {
        MenuItem menuItem = null;
        boolean selected = false;

        switch(menuType) {
            case MENU_PICTURE:
                if (activity.isMenuEnabled(R.id.menu_take_picture))
                    menuItem = activity.getPictureMenuItem();
                break;

            case MENU_VIDEO:
                if (activity.isMenuEnabled(R.id.menu_video))
                    menuItem = activity.getVideoMenuItem();
                break;

            case MENU_SETTINGS:
                MenuItem settingsItem;
                // This uses the same build check as drawMenu, so the item whose state sets the
                // icon's opacity is the one dispatched.
                if(!MainActivity.isOwliftBuild()) {
                    selected = activity.isMenuEnabled(R.id.menu_othersettings_icon);
                    settingsItem = activity.getOtherSettingsMenuItem();
                } else {
                    selected = activity.isMenuEnabled(R.id.menu_owliftsettings_icon);
                    settingsItem = activity.getOwliftMenuItem();
                }
                if (selected)
                    menuItem = settingsItem;
                break;
                
        }

        if(menuItem != null) {
            activity.onOptionsItemSelected(menuItem);
            return true;
        }

        return false;
    }
}
