/*
 * Receives the Amazon Appstore in-app purchasing callbacks and passes their results to the game's
 * native side and activity. fetchIapData asks the native side for SKUs and requests product data.
 * onProductDataResponse stores the products and logs their prices, then requests user data, which
 * onUserDataResponse stores; both results go into static fields. A purchase response either caches
 * the receipt on the activity and reports completion, or reports failure and asks for purchase
 * updates. A purchase-updates response checks the one cached purchase against the returned
 * receipts, and caches the first uncancelled receipt when nothing is cached or the cached one was
 * cancelled.
 */
package com.telrobex.iap.amazon;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.telrobex.JniApp;
import com.telrobex.app.GameActivity;
import com.telrobex.app.TransactionResult;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The only instance state is the activity; results other code reads live in the static fields
 * below, so they keep the latest response whichever instance received it.
 */
public class AmazonPurchaseListener implements PurchasingListener {
    GameActivity gameActivity;
    public AmazonPurchaseListener(GameActivity activity) {
        JniApp.log("Amazon: AmazonPurchaseListener ctor - SDK mode = " + LicensingService.getAppstoreSDKMode());
        this.gameActivity = activity;
    }

    /**
     * Each flag is cleared at the top of its matching response handler, before the status is
     * checked, so a failed request clears it too.
     */
    public static boolean isRequestingAmazonPurchaseUpdates = false;
    public static boolean isRequestingAmazonPurchase = false;

    /**
     * Fallback SKU for a failed purchase response that carries no receipt; reset to null after
     * every purchase response.
     */
    public static String amazonPurchaseIapSku;
    /**
     * Replaced as a whole by each successful product data response and null before the first one.
     */
    public static Map<String, Product> amazonProducts;
    /**
     * Written only on a successful user data response; a failed request keeps the previous value.
     */
    public static UserData amazonUserData;

    /**
     * Linear search by receipt id; null means the cached purchase is absent from this response,
     * which the caller does not treat as cancellation.
     */
    private static Receipt _findCachedAmazonReceiptInResponse(PurchaseUpdatesResponse response, GameActivity.CachedAmazonPurchaseData data) {
        JniApp.log("Amazon: _findCachedAmazonReceiptInResponse");
        for (Receipt receipt : response.getReceipts()) {
            if (receipt.getReceiptId().equals(data.receiptId)) {
                return receipt;
            }
        }
        return null;
    }

    /**
     * Only the first uncancelled receipt, in response order, is cached; any further uncancelled
     * receipts are not cached by this call. Returns whether anything was cached.
     */
    private boolean _cacheFirstReceiptInResponseIfAny(PurchaseUpdatesResponse response) {
        JniApp.log("Amazon: _cacheFirstReceiptInResponseIfAny");
        for (final Receipt receipt : response.getReceipts()) {
            if (!receipt.isCanceled()) {
                // The user id comes from the response's user data, which the caller has already
                // reached through a successful status.
                gameActivity.cacheAmazonPurchaseData(receipt.getSku(), receipt.getReceiptId(), response.getUserData().getUserId());

                JniApp.log(String.format(
                        "Amazon: Cached an unfulfilled IAP so we'll try to fulfill it in the future:\n%s",
                        receipt.toString()
                ));
                return true;
            }
        }

        JniApp.log("No uncancelled, unfulfilled IAPs reported - doing nothing.");
        return false;
    }

    private static void _reportCanceledReceipts(PurchaseUpdatesResponse response) {
        JniApp.log("Amazon: _reportCanceledReceipts");
        for (final Receipt receipt : response.getReceipts()) {
            if (receipt.isCanceled()) {
                JniApp.log(String.format("Amazon: Received cancelled IAP in `onPurchaseUpdatesResponse`\nreceipt='%s'", receipt.toString()));
            }
        }
    }

    /**
     * Counts uncancelled receipts, e.g. two active and one cancelled receipt give 2.
     */
    private static int _numValidReceipts(PurchaseUpdatesResponse response) {
        int i = 0;
        for (final Receipt receipt : response.getReceipts()) {
            if (!receipt.isCanceled()) {
                i++;
            }
        }

        JniApp.log("Amazon: _numValidReceipts: " + Integer.toString(i));
        return i;
    }

    /**
     * Three outcomes: cached receipt found and cancelled (replace it), found and active (keep it),
     * or not listed (keep it).
     */
    private void _validateCachedIap(PurchaseUpdatesResponse response, GameActivity.CachedAmazonPurchaseData data) {
        JniApp.log("Amazon: _validateCachedIap");
        final Receipt cachedReceipt = _findCachedAmazonReceiptInResponse(response, data);
        if (cachedReceipt != null) {
            if (cachedReceipt.isCanceled()) {
                JniApp.log(String.format(
                        "Amazon: Detected cached IAP that is cancelled, removing it.\nreceipt='%s'",
                        cachedReceipt.toString()));

                // Clearing first frees the single cache slot so another uncancelled receipt from
                // the same response can take it; if there is none the cache stays empty.
                gameActivity.clearCachedPurchaseData();
                _cacheFirstReceiptInResponseIfAny(response);
            }
            else {
                // **** THE HAPPY PATH ****
                JniApp.log(String.format(
                        "Amazon: Detected cached IAP, doing nothing so it can complete when we next try to complete cached IAPs.\n%s",
                        data.toString()));
            }
        }
        else {
            JniApp.log(String.format(
                    "Amazon: Detected cached IAP that is not listed in the `PurchaseUpdatesResponse` we've received. " +
                    "doing nothing so it can complete when we next try to complete cached IAPs.\n\n%s\n\nResponse:\n%s",
                    data.toString(), response.toString()));
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        // Cleared before anything else so an early return below cannot leave the flag set.
        isRequestingAmazonPurchaseUpdates = false;

        JniApp.log(
        "Amazon: onPurchaseUpdatesResponse:\n" +
        "--------\n"                           +
        response.toString()                     +
        "\n--------"  );

        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        // Any status other than SUCCESSFUL returns before the cache is read or changed.
        switch (status) {
            case SUCCESSFUL:
                break;
            default:
                // Null user data is logged as a warning instead of the full response.
                if (response.getUserData() != null) {
                    JniApp.log(String.format(
                            "Amazon: onPurchaseUpdatesResponse - requeststatus: '%s'\n" +
                                    "IAP info:\n" +
                                    "%s",
                            status.toString(),
                            response.toString()
                    ));
                }
                else {
                    JniApp.warn("Amazon: onPurchaseUpdatesResponse failed with null userId - this device might not be signed into an Amazon account (educated guess).");
                }
                return;
        }

        _reportCanceledReceipts(response);
        final GameActivity.CachedAmazonPurchaseData existingPurchase = gameActivity.getCachedAmazonPurchaseData();
        // An existing cached purchase takes priority: it is only validated, and no new receipt is
        // cached in this response.
        if (gameActivity.cachedAmazonPurchaseDataExists(existingPurchase)) {
            _validateCachedIap(response, existingPurchase);
            return;
        }

        else {
            JniApp.log("Amazon: No cached IAP found");
        }

        // Reached only when nothing is cached.
        _cacheFirstReceiptInResponseIfAny(response);
    }

    /**
     * Returns the first number found in a localized price string, or 0 when there is no digit. For
     * "$1,234.56" the match is "1,234.56"; it has a dot, so commas are dropped, giving 1234.56.
     */
    double extractPrice(String s, Pattern pattern) {

        Matcher m = pattern.matcher(s);

        if (m.find()) {

            String price = m.group();
            // The match can include trailing whitespace from the pattern, e.g. "4,99 " in "4,99
            // €", so spaces are stripped before parsing.
            if (price.contains(" ")) price = price.replace(" ", "");
            if (price.contains(",")) {
                // a single comma without a dot is a decimal separator, otherwise commas group thousands
                if (price.contains(".") || price.length()-price.replace(",","").length() > 1) {
                    price = price.replace(",", "");
                }
                else price = price.replace(",", ".");
            }

            return Double.parseDouble(price);
        }
        else return 0;
    }
    /**
     * Copies the native SKU array into a set, which collapses duplicates; the result arrives later
     * in onProductDataResponse.
     */
    public static void fetchIapData() {
        final String[] productSkus = JniApp.requestIapSkus();

        Set<String> productSkusSet = new HashSet<>();

        for (String sku : productSkus) {
            productSkusSet.add(sku);
        }

        JniApp.log("Amazon: call getProductData()");
        PurchasingService.getProductData(productSkusSet);
    }

    /**
     * Handles the response to <code>PurchasingService.getProductData(Set)</code>: logs unavailable
     * SKUs, stores the returned products and then requests the user data.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Set<String> unavailable = response.getUnavailableSkus();
                for (Iterator<String> iterator = unavailable.iterator(); iterator.hasNext();) {
                    String sku = iterator.next();
                    JniApp.log("Amazon: Unavailable SKU:" + sku);
                }

                // enumerate the map of successful products by SKU.
                final Map<String, Product> productMap = response.getProductData();
                // The stored map is the one the SDK returned, with prices still as display
                // strings.
                amazonProducts = productMap;

                // Matches a run of digits followed by any mix of digits, dots, commas, whitespace
                // and plus signs, so grouped and decimal prices are taken as one match.
                Pattern pattern = Pattern.compile( "(\\d+[[\\.,\\s]\\d+]*)" );

                for (final String key : productMap.keySet()) {
                    Product value = productMap.get(key);

                    // The parsed price is used only in this log line.
                    JniApp.log(String.format("Amazon: Product: %s - %s - %s", value.getSku(), value.getPrice(), extractPrice(value.getPrice(), pattern)));
                }
                break;
            case FAILED:
                JniApp.log("Amazon: ProductDataRequestStatus: FAILED");
                break;
            default: break;
        }
        // User data is requested whatever the product status, including FAILED.
        PurchasingService.getUserData();  // listen for the result of this in the onUserDataResponse override
    }

    /**
     * Handles the response to <code>PurchasingService.getUserData()</code> and stores the
     * user data on success.
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        // A status not listed here is ignored without logging.
        switch(status) {
            case SUCCESSFUL:
                amazonUserData = response.getUserData();
                JniApp.log("Amazon: onUserDataResponse userId - " + amazonUserData.getUserId());
                JniApp.log("Amazon: onUserDataResponse marketplace - " + amazonUserData.getMarketplace());
                break;
            case FAILED:
                JniApp.log("Amazon: onUserDataResponse FAILED");
                break;
            case NOT_SUPPORTED:
                JniApp.log("Amazon: onUserDataResponse NOT_SUPPORTED");
                break;
        }
    }

    /**
     * Handles the response to <code>PurchasingService.purchase()</code>. On success the purchase
     * is cached and reported as complete; otherwise the failure is reported and the purchase
     * updates are requested again.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        isRequestingAmazonPurchase = false;
        JniApp.log(
        "Amazon: onPurchaseResponse:\n"         +
        "--------\n"                           +
        response.toString()                     +
        "\n--------"                           );

        if (response.getRequestStatus().equals(PurchaseResponse.RequestStatus.SUCCESSFUL)) {
            JniApp.log("Amazon: onPurchaseResponse SUCCESSFUL");

            final Receipt receipt = response.getReceipt();
            final String sku = receipt.getSku();
            final String receiptId = receipt.getReceiptId();
            // The user id is read from the response's user data, next to the receipt fields above.
            final String amazonUid = response.getUserData().getUserId();

            // The purchase is cached on the activity and reported to the native side with the same
            // SKU, receipt id and user id.
            gameActivity.cacheAmazonPurchaseData(sku, receiptId, amazonUid);
            JniApp.amazonInAppPurchaseComplete(sku, receiptId, amazonUid);

            amazonPurchaseIapSku = null;
        }
        else {
            JniApp.log("Amazon: onPurchaseResponse FAILURE");
            final Receipt receipt = response.getReceipt();

            // A failure response may carry no receipt; the SKU saved in amazonPurchaseIapSku is
            // used instead, and it may be null.
            final String sku = (receipt != null) ? (receipt.getSku()) : (amazonPurchaseIapSku);

            JniApp.reportPurchaseResult(sku, TransactionResult.RESULT_FAIL); // Amazon purchase error

            amazonPurchaseIapSku = null;
            // REFRESH MY PURCHASES
            gameActivity.getAmazonPurchaseUpdates();
        }
    }
}
