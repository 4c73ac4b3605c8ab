/*
 * Shows a two-page tutorial over a dimmed screen. Each call to drawTutorial paints one page, the
 * flick hint and then the tap hint, and advances step. The call after the second page paints
 * nothing and sets finished. surfaceChanged calls drawTutorial, so the first page appears when the
 * surface is ready and each further call moves on.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TutorialSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Counts the pages already shown; 2 means both are done.
     */
    private int step = 0;
    private boolean finished = false;
	private int textSize = -1;

    public TutorialSurfaceView(Context context) {
        super(context);

        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        setFocusable(true);
    }
        
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	drawTutorial();
    }

    public boolean isFinished() {
        return finished;
    }
    
	private boolean textTooWide(Canvas canvas, String text, int textSize) {
		Paint txtPaint = new Paint();
		txtPaint.setTextSize(textSize);
		float txtWidth = txtPaint.measureText(text);
		// The text is drawn 50 px from the left; filling the rest exactly also counts as too wide.
		return (canvas.getWidth() - 50 > txtWidth) ? false : true;
	}
    
    public void drawTutorial() {
        // At step 2 nothing is drawn, so the last page stays on the surface.
        if (step == 2) {
            finished = true;
            return;
        }

        Canvas canvas = getHolder().lockCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAlpha(192);

        final int cw = canvas.getWidth();
        final int ch = canvas.getHeight();

        // A black fill at alpha 192 darkens the whole surface behind the text.
        canvas.drawRect(new Rect(0, 0, cw, ch), paint);

        Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), android.R.drawable.ic_dialog_info);
        canvas.drawBitmap(icon, 50, 100, paint);

	    // The font size is fitted once, to the flick text, and reused for the tap text: it starts
	    // at 80 and drops by 10 while too wide, so if 80 and 70 fail and 60 fits, the size is 60,
	    // with 10 as the floor.
	    if (textSize < 0) {
	    	textSize = 80;
	        String txt = getContext().getString(R.string.desc_flick);
	        while (textTooWide(canvas, txt, textSize)) {
	        	textSize -= 10;
	        	if (textSize <= 10)
	        		break;
	        }
	    }
        
        paint = new Paint();
        switch(step) {
            case 0:
                paint.setColor(Color.WHITE);
                paint.setTextSize(textSize);
                // The baseline sits 100 pixels below the icon's bottom edge, since the icon is
                // drawn at y 100.
                canvas.drawText(getContext().getString(R.string.desc_flick), 50, 200 + icon.getHeight(), paint);
                break;
            case 1:
                paint.setColor(Color.WHITE);
                paint.setTextSize(textSize);
                canvas.drawText(getContext().getString(R.string.desc_tap), 50, 200 + icon.getHeight(), paint);
                break;
            			
        }
        
        getHolder().unlockCanvasAndPost(canvas);
        
        step++;
    }
}
