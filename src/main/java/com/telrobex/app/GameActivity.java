/*
 * Hosts the game view with a hidden text field stacked above it, registers the Amazon purchase
 * listener and sets up permission tracking. Each resume marks the game active in shared
 * preferences for the push receivers, hands over any pending notification, asks the store for
 * purchase updates and re-sends any cached Amazon purchase to the engine. Pause clears the active
 * flag. The keyboard methods move visibility and focus between the text field and the game view.
 * Static flags on AmazonPurchaseListener are shared with the listener and keep purchase and update
 * requests from overlapping.
 */
package com.telrobex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.amazon.device.iap.PurchasingService;
import com.telrobex.JniApp;
import com.telrobex.iap.amazon.AmazonPurchaseListener;

/**
 * The activity Android launches: the game view, the hidden text field for keyboard input
 * and the services the game core calls back into.
 */
public class GameActivity extends Activity {
    /**
     * Public so the engine side and the tests can reach the keyboard state fields and the text
     * directly.
     */
    public GameEditText editText;
    protected GameView gameView;
    /**
     * Package-private so the tests can feed store responses straight to the registered listener.
     */
    AmazonPurchaseListener amazonPurchaseListener;

    /** A purchase the store confirmed and the game has not been handed yet. */
    public static class CachedAmazonPurchaseData {
        public String sku;
        public String receiptId;
        public String amazonUserId;

        @Override
        public String toString() {
            // Used for logging; null fields print as 'null' inside the quotes.
            return "sku='" + sku + "', receiptId='" + receiptId + "', amazonUserId='" + amazonUserId + "'";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JniApp.log("GameActivity.onCreate");
        // Runs before any view is built, so permission state exists before the engine can request
        // a permission.
        DangerousPermissions.init(getApplicationContext());
        amazonPurchaseListener = new AmazonPurchaseListener(this);
        PurchasingService.registerListener(getApplicationContext(), amazonPurchaseListener);

        gameView = new GameView(this);
        editText = new GameEditText(this, null);
        // Stays hidden until showKeyboard; GameActivityTest expects GONE right after start, with
        // the game view focused.
        editText.setVisibility(View.GONE);

        // The scroll view exists only to hold the text field; GameActivityTest checks that
        // scrolling is off.
        LockableScrollView scrollView = new LockableScrollView(this);
        scrollView.setScrollingEnabled(false);
        scrollView.addView(editText);

        FrameLayout layout = new FrameLayout(this);
        // The game view is added first, so the scroll view and the text field draw above it.
        layout.addView(gameView);
        layout.addView(scrollView);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActive(true);
        gameView.onResume();
        handOnBackgroundNotification();
        // The update request comes before the cache is read, and the cache is read on every
        // resume. A purchase stays cached until clearCachedPurchaseData runs, and until then it
        // reaches the engine again on each resume.
        getAmazonPurchaseUpdates();
        CachedAmazonPurchaseData cached = getCachedAmazonPurchaseData();
        if (cachedAmazonPurchaseDataExists(cached))
            JniApp.amazonInAppPurchaseComplete(cached.sku, cached.receiptId, cached.amazonUserId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setActive(false);
        gameView.onPause();
    }

    /** Tells the push receivers whether the game is in front. */
    private void setActive(boolean active) {
        // commit() writes synchronously, so the flag is stored before this method returns.
        getSharedPreferences("tacoPushSharedPrefs", Context.MODE_PRIVATE).edit().putBoolean("active", active).commit();
    }

    /** Hands the engine, once, the notification the user tapped, or else the one cached while away. */
    private void handOnBackgroundNotification() {
        Intent intent = getIntent();
        // A tapped notification arrives as intent extras. Removing the id afterwards stops the
        // same intent from delivering it again on the next resume.
        if (intent.hasExtra("notificationId")) {
            JniApp.onNotificationRecvdInBackground(intent.getStringExtra("notificationId"), intent.getStringExtra("notificationCategory"),
                    intent.getStringExtra("notificationTitle"), intent.getStringExtra("notificationBody"), true);
            intent.removeExtra("notificationId");
        } else if (TacoFirebaseMessagingService.notificationReceivedInBackground) {
            JniApp.onNotificationRecvdInBackground(TacoFirebaseMessagingService.receivedInBgNotificationEpnsid,
                    TacoFirebaseMessagingService.receivedInBgNotificationCategory,
                    TacoFirebaseMessagingService.receivedInBgNotificationTitle,
                    TacoFirebaseMessagingService.receivedInBgNotificationBody, false);
        }
        // Cleared on both paths, so a background notification is handed over at most once, and it
        // is dropped if a tapped one went first.
        TacoFirebaseMessagingService.notificationReceivedInBackground = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DangerousPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Opens the soft keyboard on the text field; the engine calls this for text entry. */
    public void showKeyboard(final String text, final int maxLength, final boolean showReturnKey, final boolean displayNumpad) {
        // Views may only be changed on the UI thread, and this method can be called from another
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Example: with showReturnKey true and no numpad, the type is TYPE_CLASS_TEXT |
                // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | TYPE_TEXT_FLAG_MULTI_LINE.
                int inputType = displayNumpad ? InputType.TYPE_CLASS_NUMBER
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                if (showReturnKey)
                    inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                editText.setInputType(inputType);
                editText.showReturnKey = showReturnKey;
                editText.displayNumpad = displayNumpad;
                editText.setMaxLength(maxLength);
                editText.setText(text);
                // Puts the cursor after the last character; for "ab" the selection is 2.
                editText.setSelection(editText.getText().length());
                // Set before the field becomes visible and focused, so any event it gets
                // afterwards sees the keyboard as open.
                editText.keyboardShowing = true;
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * donePressed is only logged here; the engine is told about done through
     * JniApp.onDoneKeyPressed elsewhere.
     */
    public void hideKeyboard(boolean donePressed) {
        JniApp.log("GameActivity.hideKeyboard(" + donePressed + ")");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.keyboardShowing = false;
        editText.setVisibility(View.GONE);
        // Focus goes back to the game view so touches and keys reach it again; GameEditTextTest
        // checks this after Back.
        gameView.requestFocus();
    }

    /** The folder of the game's files inside the assets. */
    public String getRezPath() {
        return "rez/";
    }

    private SharedPreferences getAmazonPurchasePrefs() {
        return getSharedPreferences("amazonPurchaseCache", Context.MODE_PRIVATE);
    }

    /**
     * The cache has a single slot, so each call overwrites the previous sku, receipt id and user
     * id.
     */
    public void cacheAmazonPurchaseData(String sku, String receiptId, String amazonUserId) {
        getAmazonPurchasePrefs().edit()
                .putString("sku", sku)
                .putString("receiptId", receiptId)
                .putString("amazonUserId", amazonUserId)
                .commit();
    }

    public CachedAmazonPurchaseData getCachedAmazonPurchaseData() {
        SharedPreferences prefs = getAmazonPurchasePrefs();
        CachedAmazonPurchaseData data = new CachedAmazonPurchaseData();
        // A missing key reads as null, so an empty cache yields an object whose three fields are
        // all null.
        data.sku = prefs.getString("sku", null);
        data.receiptId = prefs.getString("receiptId", null);
        data.amazonUserId = prefs.getString("amazonUserId", null);
        return data;
    }

    public boolean cachedAmazonPurchaseDataExists(CachedAmazonPurchaseData data) {
        // The user id is not required; a purchase with a sku and a receipt id counts as cached.
        return data != null && data.sku != null && data.receiptId != null;
    }

    public void clearCachedPurchaseData() {
        // Removes all three keys at once, so a later read finds nothing to deliver.
        getAmazonPurchasePrefs().edit().clear().commit();
    }

    public void getAmazonPurchaseUpdates() {
        // The flag is set before the request and reset by the listener's response, so repeated
        // resumes send only one request while one is outstanding.
        if (AmazonPurchaseListener.isRequestingAmazonPurchaseUpdates)
            return;
        AmazonPurchaseListener.isRequestingAmazonPurchaseUpdates = true;
        PurchasingService.getPurchaseUpdates(false);
    }

    /** Starts the purchase the engine asks for; the store answers AmazonPurchaseListener. */
    public void purchaseAmazonIap(String sku) {
        // Only one purchase may be in flight. A second call is refused at once with a result code,
        // and the stored sku of the first purchase is left as it was.
        if (AmazonPurchaseListener.isRequestingAmazonPurchase) {
            JniApp.reportPurchaseResult(sku, TransactionResult.RESULT_PURCHSE_ALREADY_IN_PROGRESS);
            return;
        }
        // The sku is stored because a failed response may carry no receipt, and the listener still
        // has to report which sku failed.
        AmazonPurchaseListener.amazonPurchaseIapSku = sku;
        AmazonPurchaseListener.isRequestingAmazonPurchase = true;
        PurchasingService.purchase(sku);
    }
}
