/*
 * OpenGL ES 2 surface that runs the game. Its renderer calls back here on the GL thread: every
 * frame calls JniApp.update, and the first surface change performs one-time native setup with
 * device and locale data. Touches are converted into per-pointer native calls. Pause and ad
 * callbacks are wrapped in runnables and queued with queueEvent, so native code receives them on
 * the render thread.
 */
package com.telrobex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.telrobex.JniApp;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

@SuppressLint("FloatMath")
public class GameView extends GLSurfaceView
{
    /**
     * Static, so the one-time setup runs once per process even if the view is created again;
     * nothing resets it.
     */
    private static boolean tacoInited = false;
    protected Sleep onSleep = new Sleep();

    private GameActivity activity;
    
    /**
     * Requests focus, hides system UI and selects GLES 2 before setRenderer, which starts the
     * render thread.
     */
    public GameView(GameActivity _activity){
        super(_activity.getApplication());
        activity = _activity;

        this.setId(1);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        this.setSystemVisibilitySettings();
        this.setEGLContextClientVersion(2);
        this.setRenderer(new GameRenderer(this));

        if(JniApp.appPreventSleep())
            setKeepScreenOn(true);

        // Caught as Throwable so that a platform lacking this method logs a warning instead of
        // crashing.
        try {
            setPreserveEGLContextOnPause(true);
        }catch(Throwable e){ JniApp.warn("Unable to call setPreserveEGLContextOnPause"); }
    }

    public void onDrawFrame(GL10 unused) { JniApp.update(); }
    
    public void onSurfaceChanged(GL10 unused, int width, int height) 
    { 
    	// Runs only on the first surface change; later size changes never reach native code.
    	if(!tacoInited){
    		tacoInited = true;

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            // 1048576 bytes is 1 MB; from Jelly Bean on, total memory replaces available memory.
            // For example, totalMem 2147483648 gives 2048, so the device is not low-memory.
            long availableMegs = mi.availMem / 1048576L; // available memory on device (MB)
            if(Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) // use total memory on jellybean and up
                availableMegs = mi.totalMem / 1048576L;

            JniApp.log("Available Device RAM: " + availableMegs);
            boolean lowMemDevice = availableMegs <= 1024; // 1GB or less of RAM is "low memory"

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Screen diagonal in inches from pixels over dpi: 1080x1920 at 480 dpi gives 2.25² +
            // 4² = 21.06, about 4.59 inches.
            double x = Math.pow(dm.widthPixels/dm.xdpi,2);
            double y = Math.pow(dm.heightPixels/dm.ydpi,2);
            float screenInches = (float)Math.sqrt(x+y);

            JniApp.setDeviceInfo(Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, screenInches, (lowMemDevice ? 1 : 0));

            // get the application context
            Context appContext = activity.getApplication();
            // Passes the lowercased language code, the country code and the country's display
            // name.
            String lang = Locale.getDefault().getLanguage().toLowerCase();
            String locale = Locale.getDefault().getCountry();
            String country = Locale.getDefault().getDisplayCountry();

            JniApp.oneTimeInit(appContext.getAssets(), appContext.getFilesDir().getAbsolutePath(), width, height, lang, locale, country);
    	}
    }

    /**
     * The render thread is paused first; the queued Sleep then calls JniApp.onAppSleep on that
     * thread.
     */
    public void onPause(){
        JniApp.log("GameView.onPause");
        super.onPause();
        // Run the sleep handler on the render thread.
        queueEvent(onSleep);
    }

    public void onResume(){
        JniApp.log("GameView.onResume");
        super.onResume();
        this.requestFocus();
    }

    /**
     * For DOWN, MOVE, UP and CANCEL, every pointer in the event is reported; for POINTER_DOWN and
     * POINTER_UP, only the pointer at the action index is reported. The event is always consumed.
     */
    public boolean onTouchEvent(final MotionEvent event) {
		int action = event.getActionMasked();
		int pointerIndex = event.getActionIndex();
		int actionPointerId = event.getPointerId(pointerIndex);
		for (int touch = 0; touch < event.getPointerCount(); touch++) {
			int pointerId = event.getPointerId(touch);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				JniApp.touchBegan(pointerId, event.getX(touch), event.getY(touch));
				break;
			case MotionEvent.ACTION_MOVE:
				JniApp.touchMoved(pointerId, event.getX(touch), event.getY(touch));
				break;
			case MotionEvent.ACTION_UP:
				// A finger lifting while the text field has focus ends editing: the text is sent
				// with the same newline stripping as _removeNewLines, done(false) is reported and
				// the keyboard is hidden, all before touchEnded.
				if (activity.editText.hasFocus()) {
					// we have to extract the EditText value and send it back
					// to game code
					String str = activity.editText.getText().toString();
					if (!activity.editText.showReturnKey) {
						str = str.replaceAll("\\r\\n|\\r|\\n", "");
					}
					JniApp.log("MotionEvent.ACTION_UP: '" + str + "'");
					JniApp.onReplaceText(str);
					JniApp.onDoneKeyPressed(false);
					activity.hideKeyboard(false);
				}
				JniApp.touchEnded(pointerId, event.getX(touch), event.getY(touch));
				break;
			case MotionEvent.ACTION_CANCEL:
				JniApp.touchCancelled(pointerId, event.getX(touch), event.getY(touch));
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// this is a secondary pointer going down, only report the
				// pointer that caused the action.
				if (pointerId == actionPointerId)
					JniApp.touchBegan(pointerId, event.getX(touch), event.getY(touch));

				break;
			case MotionEvent.ACTION_POINTER_UP:
				// this is a secondary pointer going up, only report the
				// pointer that caused the action.
				if (pointerId == actionPointerId)
					JniApp.touchEnded(pointerId, event.getX(touch), event.getY(touch));
				break;
			}
		}
		return true;
	}
    
    /**
     * Flags build up by API level: 14 hides navigation, 16 adds fullscreen and layout flags, and
     * 19 adds sticky immersive. Below 11 nothing is set.
     */
    private void setSystemVisibilitySettings(){
        if(Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB){
            int settings = 0;

            if(Build.VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH){
                settings = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            if(Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN){
                settings |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                settings |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                settings |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                settings |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            // sticky immersive mode from KitKat on
            if(Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT){
                settings |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            this.setSystemUiVisibility(settings);
        }

    }
    
	/**
	 * Each ad callback is wrapped in a runnable and queued, so native code handles it on the
	 * render thread in the order the callbacks arrive.
	 */
	public void onRewardedVideoAvailabilityChanged(boolean available) {
		queueEvent(new VideoAvailabilityChanged(available));
	}

	public void onRewardedVideoAdRewarded(String name, String type, int amount) {
		queueEvent(new VideoAdRewarded(name, type, amount));
	}

	public void onRewardedVideoAdShowFailed(String name, int error) {
		queueEvent(new VideoAdShowFailed(name, error));
	}

	public void onRewardedVideoAdOpened() {
		queueEvent(new VideoAdOpened());
	}

	public void onRewardedVideoAdClosed() {
		queueEvent(new VideoAdClosed());
	}

	public void onRewardedVideoAdClicked(String name, String type, int amount) {
		queueEvent(new VideoAdClicked(name, type, amount));
	}
}
