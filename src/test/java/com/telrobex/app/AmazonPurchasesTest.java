/*
 * Drives AmazonPurchaseListener directly with Amazon SDK response builders. Engine calls are
 * checked through EngineCalls, and the requests the SDK sent are checked through the SDK's own log
 * lines. The activity is fully set up before each test, so its first resume has already requested
 * purchase updates. The static request flags are reset first, because static state is not reset
 * when the activity is rebuilt. The tests cover product and user data, single purchases, and the
 * rule for which receipt from purchase updates is kept and later handed to the engine.
 */
package com.telrobex.app;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.telrobex.EngineCalls;
import com.telrobex.JniApp;
import com.telrobex.iap.amazon.AmazonPurchaseListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchasesTest {
    /**
     * One user shared by every response, so the expected engine calls end in its id, amzn1.
     */
    static final UserData USER = new UserDataBuilder().setUserId("amzn1").setMarketplace("US").build();
    ActivityController<GameActivity> game;
    GameActivity activity;
    AmazonPurchaseListener store;

    @Before
    public void start() {
        // Both flags are static; resetting them keeps a request left pending by an earlier test
        // from blocking this one.
        AmazonPurchaseListener.isRequestingAmazonPurchaseUpdates = false;
        AmazonPurchaseListener.isRequestingAmazonPurchase = false;
        // setup() runs create, start and resume, so getAmazonPurchaseUpdates has already set
        // isRequestingAmazonPurchaseUpdates by the time the test body runs.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        activity = game.get();
        store = activity.amazonPurchaseListener;
        // Drops the log lines from setup, so the tests count only the calls they cause.
        EngineCalls.clear();
    }

    /**
     * A cancelled receipt gets a cancel date; the listener treats such receipts differently from
     * valid ones.
     */
    static Receipt receipt(String sku, String receiptId, boolean cancelled) {
        return new ReceiptBuilder().setSku(sku).setReceiptId(receiptId).setProductType(ProductType.CONSUMABLE)
                .setPurchaseDate(new Date()).setCancelDate(cancelled ? new Date() : null).build();
    }

    static Product product(String sku, String price) {
        return new ProductBuilder().setSku(sku).setPrice(price).setProductType(ProductType.CONSUMABLE)
                .setTitle(sku).setDescription(sku).setSmallIconUrl("icon").build();
    }

    /** Whether the SDK sent the store this request (its log names each one it sends). */
    static boolean storeAsked(String request) {
        // Matches any message ending in ": " plus the request name, whatever the prefix is.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Kiwi"))
            if (item.msg.endsWith(": " + request))
                return true;
        return false;
    }

    @Test
    public void productAndUserData() {
        // The property is set only around fetchIapData and cleared at once, so other tests don't
        // see it.
        System.setProperty("telrobex.iapSkus", "coins,gems");
        AmazonPurchaseListener.fetchIapData();
        System.clearProperty("telrobex.iapSkus");
        assertEquals(Collections.singletonList("requestIapSkus()"), EngineCalls.all());
        assertTrue(storeAsked("sendGetProductDataRequest"));

        Map<String, Product> products = new HashMap<String, Product>();
        // The prices cover several formats. The expected log lines show their parsed values:
        // "$1,234.56" and "1 234,56" become 1234.56, "1,99 €" becomes 1.99, and "Free" becomes
        // 0.0.
        for (String[] p : new String[][] { { "a", "$0.99" }, { "b", "1,99 €" }, { "c", "$1,234.56" }, { "d", "1 234,56" }, { "e", "Free" } })
            products.put(p[0], product(p[0], p[1]));
        store.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products)
                .setUnavailableSkus(Collections.singleton("gems")).build());
        // The listener keeps the response's map object itself, not a copy, even though gems is
        // listed as unavailable.
        assertSame(products, AmazonPurchaseListener.amazonProducts);
        for (String logged : new String[] { "a - $0.99 - 0.99", "b - 1,99 € - 1.99", "c - $1,234.56 - 1234.56",
                "d - 1 234,56 - 1234.56", "e - Free - 0.0" })
            assertTrue(logged, ShadowLog.getLogsForTag(JniApp.TAG).stream().anyMatch(item -> item.msg.equals("Amazon: Product: " + logged)));
        // The user data request is expected only after the product data response has been handled.
        assertTrue(storeAsked("sendGetUserData"));

        store.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(USER).build());
        assertSame(USER, AmazonPurchaseListener.amazonUserData);
    }

    static PurchaseResponse purchaseResponse(PurchaseResponse.RequestStatus status, Receipt receipt) {
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
                .setUserData(USER).setReceipt(receipt).build();
    }

    @Test
    public void purchaseSucceedsOrFails() {
        // The first purchase starts. The second is refused at once with code 6, and the stored sku
        // stays coins.
        activity.purchaseAmazonIap("coins");
        activity.purchaseAmazonIap("gems");
        assertEquals(Collections.singletonList("reportPurchaseResult(gems, 6)"), EngineCalls.all());
        assertEquals("coins", AmazonPurchaseListener.amazonPurchaseIapSku);
        assertTrue(storeAsked("sendPurchaseRequest"));

        EngineCalls.clear();
        // On success the engine gets the sku, the receipt id and the response's user id. The
        // receipt is cached, and the stored sku is cleared.
        store.onPurchaseResponse(purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("coins", "r1", false)));
        assertEquals(Collections.singletonList("amazonInAppPurchaseComplete(coins, r1, amzn1)"), EngineCalls.all());
        assertEquals("r1", activity.getCachedAmazonPurchaseData().receiptId);
        assertNull(AmazonPurchaseListener.amazonPurchaseIapSku);

        // A new purchase can start here only because the success response cleared
        // isRequestingAmazonPurchase.
        activity.purchaseAmazonIap("gems");
        EngineCalls.clear();
        // Resetting the flag lets the next assertion show that a failed purchase starts a new
        // purchase updates request.
        AmazonPurchaseListener.isRequestingAmazonPurchaseUpdates = false;
        store.onPurchaseResponse(purchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
        // The failed response has no receipt, so the sku reported comes from the value stored when
        // the purchase started.
        assertEquals(Collections.singletonList("reportPurchaseResult(gems, 4)"), EngineCalls.all());
        assertTrue(AmazonPurchaseListener.isRequestingAmazonPurchaseUpdates);
        assertFalse(AmazonPurchaseListener.isRequestingAmazonPurchase);
    }

    static PurchaseUpdatesResponse updates(PurchaseUpdatesResponse.RequestStatus status, Receipt... receipts) {
        return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
                .setUserData(USER).setReceipts(Arrays.asList(receipts)).setHasMore(false).build();
    }

    @Test
    public void purchaseUpdatesKeepOneValidReceiptForTheEngine() {
        // A failed updates response caches nothing, even though it carries a valid receipt, and it
        // still clears the updates flag.
        store.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.FAILED, receipt("coins", "r1", false)));
        assertFalse(activity.cachedAmazonPurchaseDataExists(activity.getCachedAmazonPurchaseData()));
        assertFalse(AmazonPurchaseListener.isRequestingAmazonPurchaseUpdates);

        // The expected cache after each response: r2 after the first, skipping the cancelled r1
        // and ignoring r3. Then r3, once r2 comes back cancelled. Then still r3 when r4 arrives,
        // so a valid cached receipt is not replaced.
        store.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                receipt("coins", "r1", true), receipt("gems", "r2", false), receipt("coins", "r3", false)));
        assertEquals("r2", activity.getCachedAmazonPurchaseData().receiptId);
        store.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                receipt("coins", "r3", false), receipt("gems", "r2", true)));
        assertEquals("r3", activity.getCachedAmazonPurchaseData().receiptId);
        store.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipt("coins", "r4", false)));
        assertEquals("r3", activity.getCachedAmazonPurchaseData().receiptId);

        // Resuming sends a new updates request and hands r3 to the engine. The count of one since
        // setup shows that caching during the updates responses did not notify the engine by
        // itself.
        game.pause().resume();
        assertTrue(storeAsked("sendGetPurchaseUpdates"));
        assertEquals(1, Collections.frequency(EngineCalls.all(), "amazonInAppPurchaseComplete(coins, r3, amzn1)"));
    }
}
