/*
 * Declares the native entry points of the game core and the two logging helpers that both the Java
 * side and the tests use. The native library is loaded once, when the class is first initialised.
 * A failed load is only logged as a warning, so the class still initialises, but any native method
 * called afterwards throws UnsatisfiedLinkError at the call.
 */
package com.telrobex;

import android.content.res.AssetManager;
import android.util.Log;

/**
 * The bridge to the native game core: logging for both sides, and the natives the Java side calls.
 */
public class JniApp {
    /**
     * Tag for every log line from both sides; EngineCalls reads engine calls back by filtering the
     * log on this tag.
     */
    public static final String TAG = "telrobex";

    static {
        // Runs once, on first use of JniApp; catching the link error keeps log and warn usable
        // when the library is absent.
        try {
            System.loadLibrary("telrobex");
        } catch (UnsatisfiedLinkError e) {
            warn("Unable to load the game core: " + e.getMessage());
        }
    }

    public static void log(String message) { Log.i(TAG, message); }

    public static void warn(String message) { Log.w(TAG, message); }

    // app lifecycle
    public static native void setDeviceInfo(String model, String release, int sdkVersion, float screenInches, int lowMemDevice);
    /**
     * GameActivityTest expects exactly one call, carrying the first surface size, even after the
     * surface changes again.
     */
    public static native void oneTimeInit(AssetManager assets, String filesDir, int width, int height, String lang, String locale, String country);
    /**
     * GameActivityTest expects one call per drawn frame: two onDrawFrame calls give two update()
     * calls.
     */
    public static native void update();
    public static native void onAppSleep();
    public static native boolean appPreventSleep();

    // touch and keyboard
    public static native void touchBegan(int pointerId, float x, float y);
    public static native void touchMoved(int pointerId, float x, float y);
    public static native void touchEnded(int pointerId, float x, float y);
    public static native void touchCancelled(int pointerId, float x, float y);
    public static native void onReplaceText(String text);
    public static native void onDoneKeyPressed(boolean done);
    public static native boolean autotestEnabled();
    public static native void autotestLogKeyboardEvent(String text);

    // notifications
    public static native void onNotificationRecvdWhileActive(String id, String category, String title, String body, boolean userClicked);
    public static native void onNotificationRecvdInBackground(String id, String category, String title, String body, boolean userClicked);

    // purchases
    public static native String[] requestIapSkus();
    public static native void amazonInAppPurchaseComplete(String sku, String receiptId, String amazonUserId);
    /**
     * The result is a TransactionResult code; purchaseAmazonIap sends
     * RESULT_PURCHSE_ALREADY_IN_PROGRESS, which the tests see logged as 6.
     */
    public static native void reportPurchaseResult(String sku, int result);

    // rewarded video
    public static native void rewardedVideoHasChangedAvailability(boolean available);
    public static native void didReceiveRewardForPlacement(String placementName, String rewardName, int rewardAmount);
    public static native void rewardedVideoDidFailToShowWithError(String errorDescription, int errorCode);
    public static native void rewardedVideoDidOpen();
    public static native void rewardedVideoDidClose();
    public static native void didClickRewardedVideo(String placementName, String rewardName, int rewardAmount);
}
