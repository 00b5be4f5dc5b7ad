/*
 * Drives the app's in-app purchase helper from a Robolectric-created MainActivity and records each
 * callback as a string in calls, so every test asserts the full, ordered list of outcomes. setUp
 * clears the billing singleton, creates the activity and takes the SDK's IAP helper together with
 * its billing helper. resume() brings the activity to the foreground; storeConnects() and
 * storeKnows() hand the billing helper the OK setup and SKU-detail answers a connected store would
 * send. Partway through some tests the platform is switched to UNITY3D, and from then on outcomes
 * arrive as method and message pairs on the message listener instead of the native listener.
 */
package com.common.android.iap;

import static com.common.android.Await.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.pm.PackageManager;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.iap.billing.BillingClientLifecycle;
import com.common.android.iap.billing.Security;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.utils.MkSDK;
import com.google.gson.Gson;
import com.zalranex.rainbow_icecream.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Purchases, restores and queries from the app's own start. No Play Store exists here, so the real
 * billing library answers BILLING_UNAVAILABLE; where a test needs the store connected it gives the
 * store's answers itself.
 */
@RunWith(RobolectricTestRunner.class)
public class IapTest {
    /**
     * SKU ids from the app's own configuration: after setup the in-app list is COINS then NOADS,
     * and the subscription list is VIP alone.
     */
    private static final String COINS = "com.zalranex.rainbow_ice_cream.coins";
    private static final String NOADS = "com.zalranex.rainbow_ice_cream.noads";
    private static final String VIP = "com.zalranex.rainbow_ice_cream.vip.monthly";
    /**
     * Passed to querySubscriptionInfo and echoed back unchanged in the valid or invalid callback.
     */
    private static final String VIP_PREFIX = "com.zalranex.rainbow_ice_cream.vip";

    /**
     * Native and message-listener callbacks are appended here in arrival order; assertions compare
     * whole lists, so an extra, missing or reordered callback fails a test.
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private SSCIAPHelper iap;
    private BillingClientLifecycle billing;

    /**
     * Each callback records a tag and its arguments; OnNoRestore drops its argument, so only the
     * tag shows.
     */
    private final AndroidIAPListener listener = new AndroidIAPListener() {
        public void OnPurchaseSuccess(String id) { calls.add("success " + id); }
        public void OnPurchaseFailed(String id, int code) { calls.add("failed " + id + " " + code); }
        public void OnRestoreFailed(String message) { calls.add("restoreFailed " + message); }
        public void OnRestoreQuerrySuccess(List<String> ids) { calls.add("restored " + ids); }
        public void OnNoRestore(String nouse) { calls.add("noRestore"); }
        public void onSubscriptionValid(String prefix) { calls.add("valid " + prefix); }
        public void onSubscriptionInvalid(String prefix) { calls.add("invalid " + prefix); }
    };

    @Before
    public void setUp() throws Exception {
        // The billing helper is a process-wide singleton; each test starts the app afresh.
        Field instance = BillingClientLifecycle.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // The field is static, hence the null target; clearing it lets the activity created below
        // set up a new billing helper.
        instance.set(null, null);
        // Only create() runs here; tests call resume() themselves, so the first setup result
        // arrives after their own listeners are in place.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        iap = MkSDK.getInstance().getIAPHelper();
        // Read straight from the helper's field so tests can call its billing callbacks as the
        // library would.
        billing = iap.mGpBillingHelper;
        MkSDK.getInstance().setAndroidNativeIapListener(listener);
    }

    @After
    public void tearDown() {
        MkSDK.destroy();
    }

    private void resume() {
        // Start, resume and show the activity, then idle(0) so that work these steps posted has
        // run before the caller asserts.
        controller.start().resume().visible();
        idle(0);
    }

    private void storeConnects() {
        // Delivers the OK result the library sends after a successful connection, calling the
        // billing helper directly because no store is present.
        billing.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build());
        idle(0);
    }

    private void storeKnows(String sku, String type) throws Exception {
        // One OK SKU-detail answer built from the store's JSON fields; storeKnows(COINS, "inapp")
        // later comes back from queryProductsInfo as localizedPrice $0.99, localeId USD,
        // localizedTitle T and localizedDescription D.
        billing.onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                Collections.singletonList(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type
                        + "\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\",\"title\":\"T\",\"description\":\"D\"}")));
        idle(0);
    }

    @Test
    public void setupResultReachesTheListenerAndConfiguresTheAssetSkus() throws Exception {
        // The helper's own setup listener is taken by reflection so that the wrapper below can
        // record each result and then pass it on, so the SKU configuration the helper does there
        // still happens.
        Field f = SSCIAPHelper.class.getDeclaredField("customSetupListener");
        f.setAccessible(true);
        final OnCustomIabSetupFinishedListener sdkListener = (OnCustomIabSetupFinishedListener) f.get(iap);
        final List<Boolean> results = new ArrayList<>();
        iap.setSetupBillingListener(result -> {
            results.add(result.isSuccess());
            sdkListener.onIabSetupFinished(result);
        });

        resume();
        // Resuming without a store yields one failed result and leaves the in-app list empty.
        assertEquals(Collections.singletonList(false), results);
        assertEquals(Collections.emptyList(), billing.getInappSkus());

        storeConnects();
        // The OK setup adds a second, successful result, and only then are both SKU lists filled
        // from the app's configuration.
        assertEquals(Arrays.asList(false, true), results);
        assertEquals(Arrays.asList(COINS, NOADS), billing.getInappSkus());
        assertEquals(Collections.singletonList(VIP), billing.getSubsSkus());
    }

    @Test
    public void skuConfigPrefersTheStoredValueAndSkipsARepeat() {
        resume();
        String json = "{\"skus\":[{\"id\":\"a.monthly\",\"type\":\"subs\"},"
                + "{\"id\":\"b\",\"type\":\"inapp\",\"flag\":\"consume\"},{\"id\":\"c\",\"type\":\"other\",\"flag\":\"\"}]}";
        // Saved before the store connects; the argument given to configSkus below differs from it
        // only by a leading space and spaces around its commas.
        BaseInternalManager.saveLocalValue("iap_config", json);
        storeConnects();
        iap.configSkus(" " + json.replace(",", " , "));
        // The entry typed other is placed with the in-app SKUs, and a.monthly, typed subs, is the
        // only subscription.
        assertEquals(Arrays.asList("b", "c"), billing.getInappSkus());
        assertEquals(Collections.singletonList("a.monthly"), billing.getSubsSkus());
        // Another set, then the first again: the first is applied again, after the other.
        iap.configSkus("{\"skus\":[{\"id\":\"d\",\"type\":\"inapp\",\"flag\":\"\"}]}");
        iap.configSkus(json);
        List<String> inapp = billing.getInappSkus();
        assertEquals(Arrays.asList("b", "c"), inapp.subList(inapp.size() - 2, inapp.size()));
    }

    @Test
    public void purchaseAndSubscriptionEndInFailureWithTheCode() throws Exception {
        resume();
        // Without a connected store both requests fail to the native listener with code 11, one
        // callback each, in call order.
        iap.onPurchase_Native(COINS, "inapp");
        iap.onSbuscription_Native(VIP, "subs");
        idle(0);
        assertEquals(Arrays.asList("failed " + COINS + " 11", "failed " + VIP + " 11"), calls);

        MkSDK.getInstance().setAppPlatform(AppPlateform.UNITY3D);
        MkSDK.getInstance().setUnityMessageListener((obj, method, msg) -> calls.add(method + " " + msg));
        calls.clear();
        iap.onSbuscription_Native(VIP, "subs");
        idle(0);
        // On UNITY3D each request is bracketed by begin and end messages with empty text, hence
        // the trailing space; the failure is JSON with product_id and response_index.
        assertEquals(Arrays.asList("OnProductRequestBegin ",
                "OnPurchaseFailed {\"product_id\":\"" + VIP + "\",\"response_index\":11}", "OnProductRequestEnd "), calls);

        storeConnects();
        storeKnows(COINS, "inapp");
        calls.clear();
        // COINS now has details, so the purchase is attempted and fails with -1 rather than the 11
        // seen when nothing is connected.
        iap.onPurchase_Native(COINS, "inapp");
        idle(0);
        iap.onPurchase_Native(NOADS, "inapp"); // no SkuDetails: refused; the old result is not redelivered
        idle(0);
        assertEquals(Arrays.asList("OnProductRequestBegin ",
                "OnPurchaseFailed {\"product_id\":\"" + COINS + "\",\"response_index\":-1}",
                "OnProductRequestEnd ", "OnProductRequestBegin ",
                "OnPurchaseFailed {\"product_id\":\"" + NOADS + "\",\"response_index\":11}",
                "OnProductRequestEnd "), calls);
    }

    @Test
    public void restoreAndQueriesAnswerThroughTheirCallbacks() throws Exception {
        resume();
        iap.querySubscriptionInfo(VIP_PREFIX);
        iap.onQuery_Native(false);
        idle(0);
        // Before connecting, the subscription query reports invalid and a restore from the store
        // fails with the message for code 11.
        assertEquals(Arrays.asList("invalid " + VIP_PREFIX, "restoreFailed " + ResponseCode.getMessage(11)), calls);

        storeConnects();
        calls.clear();
        // Connected but with nothing stored, true also ends in the disconnected failure; once the
        // row below is written, true answers restored [NOADS] while false still fails, so true is
        // the path that reads the local purchase database.
        iap.onQuery_Native(true);
        idle(0);
        // The purchase carries only a product id and a token, with an empty signature, and is
        // stored as Gson's JSON of it.
        Purchase owned = new Purchase("{\"productId\":\"" + NOADS + "\",\"purchaseToken\":\"t\"}", "");
        new PurchaseDatabase(RuntimeEnvironment.getApplication()).updatePurchasedItem(32, NOADS, new Gson().toJson(owned), null);
        iap.onQuery_Native(true);
        idle(0);
        iap.onQuery_Native(false);
        iap.querySubscriptionInfo(VIP_PREFIX);
        idle(0);
        String disconnected = "restoreFailed " + ResponseCode.getMessage(BillingResponseCode.SERVICE_DISCONNECTED);
        assertEquals(Arrays.asList(disconnected, "restored [" + NOADS + "]", disconnected,
                "invalid " + VIP_PREFIX), calls);

        storeKnows(COINS, "inapp");
        MkSDK.getInstance().setAppPlatform(AppPlateform.UNITY3D);
        MkSDK.getInstance().setUnityMessageListener((obj, method, msg) -> calls.add(method + " " + msg));
        calls.clear();
        // No idle follows: the single OnProductsInfos message is sent during the call and lists
        // only COINS, the one SKU with details; NOADS is left out.
        iap.queryProductsInfo(COINS, NOADS);
        assertEquals(Collections.singletonList("OnProductsInfos [{\"localizedPrice\":\"$0.99\",\"localizedDescription\":\"D\","
                + "\"localizedTitle\":\"T\",\"localeId\":\"USD\",\"productId\":\"" + COINS + "\"}]"), calls);
    }

    @Test
    public void verifyPurchaseRefusesMissingDataAndThePlaceholderKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The key the app declares in its manifest under the GpIapKey meta-data.
        String key = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("GpIapKey");
        String data = "{\"productId\":\"" + COINS + "\"}";
        // Neither a non-empty base64 signature nor an empty one verifies against that key.
        assertFalse(Security.verifyPurchase(key, data, "c2lnbmF0dXJl"));
        assertFalse(Security.verifyPurchase(key, data, ""));
    }
}
