/*
 * Wraps one Google Play BillingClient for the whole app. It holds the SKU lists, connects when the
 * lifecycle is created, and turns library callbacks into LiveData events and rows in a local
 * purchase database. SKU IDs come in through initSkus or configSkus, which then request
 * SkuDetails, and onSkuDetailsResponse keeps those details in one map per SKU type. Purchases from
 * the purchase flow or from queries pass through processPurchases, which checks signatures and
 * then consumes or acknowledges each one; on success, the purchase is written to PurchaseDatabase
 * together with its SkuDetails. create must run before any query, purchase or acknowledge call,
 * because those calls all use the client it builds, and SkuDetails must be loaded before a
 * purchase can be cached.
 */
package com.common.android.iap.billing;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnCustomIabSetupFinishedListener;
import com.common.android.iap.QueryInventoryFinishedListener;
import com.common.android.iap.billing.beans.ObserveData;
import com.common.android.iap.billing.beans.Sku;
import com.common.android.iap.billing.beans.Skus;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class instantiates a single
 * {@link com.android.billingclient.api.BillingClient} instance and handles
 * connecting to Google Play.
 *
 */
public class BillingClientLifecycle implements LifecycleObserver,
        PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    private static final String TAG = "SSCIAPHelper-Billing";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly built object.
     */
    private static volatile BillingClientLifecycle INSTANCE;
    /**
     * Set through setOnIabSetupFinishedListener. It must be in place before the connection
     * finishes, or onBillingSetupFinished has no one to report the setup result to.
     */
    private OnCustomIabSetupFinishedListener mOnCustomIabSetupFinishedListener;
    /**
     * The Application from the first getInstance call. It is used to build the BillingClient and
     * to find the external files directory.
     */
    private Application app;
    /**
     * Replaced by a new client on every ON_CREATE. Every query, consume, acknowledge and launch
     * call reads this field, so none of them may run before create.
     */
    private BillingClient billingClient;
    /**
     * Local cache of purchased items, read by getPurchasedItemFromLocalDB and written by
     * updateCachedPurchaseDB.
     */
    private PurchaseDatabase mPurchaseDatabase;

    /**
     * SKU IDs sent to querySkuDetailsAsync. initSkus only ever appends, so IDs pile up across
     * calls and duplicates are kept.
     */
    private List<String> inappSkus = new ArrayList<>();
    private List<String> subsSkus = new ArrayList<>();
    /**
     * In-app SKU IDs that processPurchases routes to consumeAsync. Any in-app purchase whose first
     * SKU is not listed here is acknowledged instead.
     */
    private List<String> consumeSkus = new ArrayList<>();

    /**
     * Key passed to Security.verifyPurchase. It stays null until setPublicKey is called.
     */
    private String publicKey = null;

    /**
     * Single-update event for purchases.
     */
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent =
            new SingleLiveEvent<List<Purchase>>();

    /**
     * The LiveData where we post purchase results reported by onPurchasesUpdated().
     */
    public SingleLiveEvent<ObserveData> purchases = new SingleLiveEvent<ObserveData>();

    /**
     * The LiveData where we post purchases retrieved from
     * {@link com.android.billingclient.api.BillingClient#queryPurchasesAsync(String, PurchasesResponseListener)}.
     */
    public SingleLiveEvent<ObserveData> queriedPurchases = new SingleLiveEvent<ObserveData>();

    /**
     * The LiveData where we post subscription purchases retrieved from
     * {@link com.android.billingclient.api.BillingClient#queryPurchasesAsync(String, PurchasesResponseListener)}.
     */
    public SingleLiveEvent<ObserveData> queriedSubscriptions = new SingleLiveEvent<ObserveData>();

    /**
     * SkuDetails for the known in-app SKUs.
     */
    public MutableLiveData<Map<String, SkuDetails>> inappSkusWithSkuDetails =
            new MutableLiveData<>();

    /**
     * SkuDetails for the subscription SKUs. getSkuDetails falls back to this map when an ID is not
     * among the in-app details.
     */
    public MutableLiveData<Map<String, SkuDetails>> subsSkusWithSkuDetails =
            new MutableLiveData<>();

    /**
     * Private so that instances are only created through getInstance. The database is opened with
     * the application context, not with any Activity.
     */
    private BillingClientLifecycle(Application app) {
        this.app = app;
        this.mPurchaseDatabase = new PurchaseDatabase(app.getApplicationContext());
    }

    /**
     * Lazily builds the singleton. The Application passed on later calls is ignored, so every
     * caller shares the first one.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    public void setOnIabSetupFinishedListener(OnCustomIabSetupFinishedListener listener) {
        mOnCustomIabSetupFinishedListener = listener;
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Must be called before purchases are processed; otherwise isSignatureValid passes a null key
     * to Security.verifyPurchase.
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Appends skuList to the list for type, where INAPP and SUBS are the recognised types. Any
     * other type, or a null or empty list, changes nothing.
     */
    public void initSkus(@BillingClient.SkuType String type, List<String> skuList) {
        if (skuList == null || skuList.isEmpty()) {
            return;
        }

        if (BillingClient.SkuType.INAPP.equals(type)) {
            inappSkus.addAll(skuList);
        }
        if (BillingClient.SkuType.SUBS.equals(type)) {
            subsSkus.addAll(skuList);
        }
    }

    /**
     * Marks in-app SKU IDs as consumable for processPurchases. It appends, so a null or empty list
     * is simply ignored.
     */
    public void initConsumeSkus(List<String> skuList) {
        if (skuList == null || skuList.isEmpty()) {
            return;
        }

        consumeSkus.addAll(skuList);
    }

    /**
     * Parses a JSON description of the SKUs, sorts its IDs by type and flag, and then asks Play
     * for details on every SKU known so far. For example, entries a (subs), b (inapp, consume
     * flag) and c (inapp, other flag) give subs [a], inapp [b, c] and consume [b].
     */
    public void configSkus(String skuJson) {
        if (TextUtils.isEmpty(skuJson)) {
            return;
        }

        TLog.d(TAG, "skus json: " + skuJson);
        Skus skuBean = new Gson().fromJson(skuJson, Skus.class);
        // Gson returns null for JSON that holds no object, and an empty SKU list leaves all lists
        // untouched and starts no query.
        if (skuBean != null && !skuBean.getSkus().isEmpty()){
            List<String> inapp = new ArrayList<>();
            List<String> subs = new ArrayList<>();
            List<String> consume = new ArrayList<>();
            for (Sku sku : skuBean.getSkus()) {
                // Every type other than TYPE_SUBS is treated as in-app. Only in-app entries can be
                // consumable.
                if (sku.getType().equals(Sku.TYPE_SUBS)){
                    subs.add(sku.getId());
                }else {
                    inapp.add(sku.getId());
                    if (sku.getFlag().equals(Sku.FLAG_CONSUME)){
                        consume.add(sku.getId());
                    }
                }
            }

            // Because initSkus appends, parsing the same JSON twice leaves each ID in the lists
            // twice.
            initSkus(BillingClient.SkuType.SUBS, subs);
            initSkus(BillingClient.SkuType.INAPP, inapp);
            initConsumeSkus(consume);

            // These queries go through billingClient, so they need create to have run. Their
            // results arrive in onSkuDetailsResponse.
            querySkuDetailsAsync(BillingClient.SkuType.INAPP, getInappSkus());
            querySkuDetailsAsync(BillingClient.SkuType.SUBS, getSubsSkus());
        }
    }

    /**
     * Reads iap.txt from the app's external files directory and passes its contents to configSkus.
     * A missing file does nothing, and any exception is printed and swallowed.
     */
    @Deprecated
    public void loadSkusFromLocalFile() {
        if (app != null){
            try {
                String filePath = app.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
                File file = new File(filePath + File.separator + "iap.txt");
                if (file.exists()){
                    TLog.d(TAG, "IAP txt path:" + file.getAbsolutePath());
                    String json = Utils.readJsonFile(file.getAbsolutePath());
                    configSkus(json);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy, so changes a caller makes are seen by later
     * queries.
     */
    public List<String> getInappSkus() {
        return inappSkus;
    }

    public List<String> getSubsSkus() {
        return subsSkus;
    }

    /**
     * Runs on the observed owner's ON_CREATE. startConnection reports back through
     * onBillingSetupFinished or onBillingServiceDisconnected on this object.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");

        // Create a new BillingClient in onCreate().
        // Since the BillingClient can only be used once, we need to create a new instance
        // after ending the previous connection to the Google Play Store in onDestroy().
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases()
                .build();
        // A freshly built client is normally not ready yet, so the connection is started here.
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    /**
     * Ends the connection only if the client is ready. The next ON_CREATE replaces billingClient
     * with a new client.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    /*
     * State Flow for 'onBillingSetupFinished':
     * BillingClient.startConnection ---> onBillingSetupFinished
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Turns the library's setup result into an IabResult for the app listener. OK becomes
        // "Setup successfully.", and every other code is passed through unchanged with "Setup
        // failed.".
        int response = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + response + " "
                + billingResult.getDebugMessage());

        IabResult iabResult = new IabResult(BillingResponseCode.OK, "Setup successfully.");
        if (response != BillingResponseCode.OK){
            iabResult = new IabResult(response, "Setup failed.");
        }

        // With no listener set, the setup result is logged and then dropped.
        if (mOnCustomIabSetupFinishedListener != null){
            mOnCustomIabSetupFinishedListener.onIabSetupFinished(iabResult);
        }
    }

    /*
     * State Flow for 'onBillingServiceDisconnected':
     * BillingClient.startConnection ---> onBillingServiceDisconnected (if the
     * Google Play Store connection is lost)
     */
    @Override
    public void onBillingServiceDisconnected() {
        // TODO: It's recommended to retry connecting with Google Play.
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /**
     * Receives the results of querySkuDetailsAsync and stores them as a map from SKU ID to
     * SkuDetails. Only OK results with a non-null list change any state; every other code is just
     * logged at a level that depends on the code.
     */
    @Override
    public void onSkuDetailsResponse(
            BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        // The response code decides the log level. It does not change what is stored.
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (response) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                if (skuDetailsList != null) {
                    Map<String, SkuDetails> skuWithSkuDetails = new HashMap<>();

                    // The list holds details of a single type; the last entry decides the target.
                    String skuType = BillingClient.SkuType.INAPP;
                    // Because the type is taken from the entries, an empty list keeps the INAPP
                    // default, and an empty map is posted to inappSkusWithSkuDetails.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuWithSkuDetails.put(skuDetails.getSku(), skuDetails);
                        skuType = skuDetails.getType();
                    }

                    // Each post replaces the whole map for its type, so details from an earlier
                    // query of the same type are dropped.
                    if (skuType.equals(BillingClient.SkuType.INAPP)) {
                        inappSkusWithSkuDetails.postValue(skuWithSkuDetails);
                    } else {
                        subsSkusWithSkuDetails.postValue(skuWithSkuDetails);
                    }
                    Log.i(TAG, "onSkuDetailsResponse: count " + skuWithSkuDetails.size());
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            // These response codes are not expected.
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
        }
    }

    /**
     * Looks an ID up in the in-app details first, then in the subscription details. It returns
     * null when neither map has been posted yet or neither one holds the ID.
     */
    public SkuDetails getSkuDetails(String sku) {
        SkuDetails skuDetails = null;
        if (inappSkusWithSkuDetails.getValue() != null){
            skuDetails = inappSkusWithSkuDetails.getValue().get(sku);
        }

        if (skuDetails == null && subsSkusWithSkuDetails.getValue() != null){
            skuDetails = subsSkusWithSkuDetails.getValue().get(sku);
        }

        return skuDetails;
    }

    /**
     * Scans every cached row, parses its json column into a Purchase, and returns the first one
     * whose SKU list contains sku. It returns null if no row matches.
     */
    public Purchase getPurchasedItemFromLocalDB(String sku){
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        Purchase purchaseItem = null;
        while (cursor.moveToNext()){
            String json = cursor.getString(cursor.getColumnIndex("json"));
            Gson gson = new Gson();

            // Rows with an empty json column are skipped before parsing, so Gson never sees an
            // empty string.
            if (!TextUtils.isEmpty(json)){
                purchaseItem = gson.fromJson(json, Purchase.class);
            }else{
                continue;
            }

            if (purchaseItem == null){
                continue;
            }

            ArrayList<String> skus = purchaseItem.getSkus();
            if (skus != null && skus.contains(sku)){
                break;
            }else{
                // Reset here so that a row that does not match is never returned when the cursor
                // runs out.
                purchaseItem = null;
                continue;
            }
        }
        // The cursor is closed on every path that leaves the loop normally, whether or not a match
        // was found.
        cursor.close();

        return purchaseItem;
    }

    /*
     * The purchase flow incorporates the Google Play Billing library's standard purchase flow UI,
     * which is implemented from the launchBillingFlow() call.
     * When a launchBillingFlow() call is made, the onPurchasesUpdated() method in
     * PurchasesUpdatedListener is called to handle the purchase response.
     */
    @Override
    public void onPurchasesUpdated(
            @NonNull BillingResult billingResult,
            @Nullable List<Purchase> purchases) {

        // Handles the result of launchBillingFlow. Only an OK result sends the purchases on to
        // processPurchases; the other listed codes are only logged.
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        int response = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated: " + response + "," + billingResult.getDebugMessage());
        switch (response) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onPurchasesUpdated: purchase OK");

                processPurchases(purchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }

        // Posted for every response code, including ones no case lists. For example, a cancel
        // posts ObserveData(USER_CANCELED, purchases), and that list may be null.
        this.purchases.postValue(new ObserveData(response, purchases));
    }

    /**
     * Splits the purchased items with a valid signature into consumable and
     * non-consumable ones and handles each group.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        // A null list is only logged. Nothing is consumed, acknowledged or cached.
        if (purchasesList != null){
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else{
            Log.d(TAG, "processPurchases: with no purchases");
        }

        if (purchasesList != null){
            List<Purchase> consumeList = new ArrayList<>();
            List<Purchase> nonConsumeList = new ArrayList<>();

            for (Purchase purchase : purchasesList){
                // Only PURCHASED entries with a valid signature reach the two lists. Pending
                // purchases are only logged, and purchases whose signature fails are dropped
                // without a log.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    // Whether an item counts as consumable depends only on its first SKU, as set
                    // through initConsumeSkus or configSkus.
                    if (isSignatureValid(purchase)){
                        // Grant user privilege of the purchase.
                        if (consumeSkus.contains(purchase.getSkus().get(0))) {
                            // The SKU is a consumable item. Put the purchase into consume List.
                            consumeList.add(purchase);
                        }else {
                            // The SKU is a non-consumable item.
                            // Put the purchase into nonConsume List.
                            nonConsumeList.add(purchase);
                        }
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                    // TODO: handle the pending purchase.
                    TLog.d(TAG, "Received a pending purchase of SKU:" + purchase.getSkus().get(0));
                }
            }

            // Grant privileges of all consumable items.
            handleConsumablePurchasesAsync(consumeList);

            // Handle all non-consumable purchases.
            acknowledgeNonConsumablePurchasesAsync(nonConsumeList);

        }
    }

    /**
     * Consume all 'consumable' purchases.
     */
    private void handleConsumablePurchasesAsync(List<Purchase> purchaseList) {
        // Issues one consumeAsync call per purchase, all in parallel. Each callback caches its own
        // purchase when that purchase's consume returns OK.
        if (purchaseList == null || purchaseList.isEmpty()){
            return;
        }

        // For each consumable purchase item
        for (Purchase purchase : purchaseList){
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // Every purchase gets its own listener, so a failure affects only that purchase's
            // cache update.
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                    TLog.d(TAG, "handleConsumablePurchasesAsync:" + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        // The Purchase object still reports PURCHASED, so the consumed item is
                        // written to the cache rather than deleted from it.
                        updateCachedPurchaseDB(purchase);
                    } else {
                        TLog.d(TAG, "handleConsumablePurchasesAsync2:" + billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * Acknowledge all non-consumable purchases.
     */
    private void acknowledgeNonConsumablePurchasesAsync(List<Purchase> nonConsumableList) {
        // Acknowledges each purchase separately. Only purchases whose acknowledgement returns OK
        // are written to the local cache.
        if (nonConsumableList == null || nonConsumableList.isEmpty()){
            return;
        }

        // For each non-consumable purchase item
        for (Purchase purchase : nonConsumableList) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        // The list comes from processPurchases, which kept only PURCHASED entries,
                        // so this call takes the cache-writing branch.
                        updateCachedPurchaseDB(purchase);
                    }else {
                        TLog.d(TAG, "acknowledgeNonConsumablePurchasesAsync:" + billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * Decides whether processPurchases will act on a purchase.
     */
    private boolean isSignatureValid(Purchase purchase){
        if(AppUtils.isDebug()){
            return true;
        }
        // 使用公钥验证Google Play返回的购买信息的签名。
        return Security.verifyPurchase(getPublicKey(), purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Writes a PURCHASED purchase, keyed by its first SKU, as Gson JSON together with its
     * SkuDetails JSON. Any other state deletes the row for that SKU.
     */
    private void updateCachedPurchaseDB(Purchase purchase){
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            // SkuDetails must already be loaded through querySkuDetailsAsync. Otherwise the
            // purchase is logged as a failure and is not cached.
            SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
            if (skuDetails != null){
                Gson gson = new Gson();
                String purchaseJson = gson.toJson(purchase);
                String skuDetailsJson = gson.toJson(skuDetails);
                TLog.d(TAG, "updateCachedPurchaseDB:purchase json = " + purchaseJson);
                TLog.d(TAG, "updateCachedPurchaseDB:purchase Original json = " + purchase.getOriginalJson());
                TLog.d(TAG, "updateCachedPurchaseDB:purchase skuDetails json = " + skuDetailsJson);
                mPurchaseDatabase.updatePurchasedItem(32, purchase.getSkus().get(0), purchaseJson, skuDetailsJson);
            } else {
                Log.e(TAG, "update CachedPurchase Failed, no sku details!!!");
            }
        }else{
            mPurchaseDatabase.deletedPurchasedItem(purchase.getSkus().get(0));
        }
    }

    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        return purchases.getValue() == purchasesList;
    }

    /**
     * Sends a subscription details request, whose result arrives in onSkuDetailsResponse.
     */
    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");

        List<String> skuList = new ArrayList<>();
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(skuList);
        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params.build(), this);
    }

    /**
     * Collects the purchased in-app items and, if supported, the purchased
     * subscriptions, and reports them to the listener.
     */
    public void queryPurchasesAsyncForRestore(final QueryInventoryFinishedListener listener) {
        // Chains two queries, INAPP and then SUBS, and collects the PURCHASED entries of both into
        // one list that lives in this listener. No purchase is consumed, acknowledged or cached
        // here.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    final List<Purchase> purchasedList = new ArrayList<>();
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        for (Purchase purchase: list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                purchasedList.add(purchase);
                            }
                        }

                        // The subscription query only starts after the in-app results are in, so
                        // the listener is called exactly once, with the combined list.
                        if (isSubscriptionSupported()){
                            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                                    new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                            for (Purchase purchase: list) {
                                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                                    purchasedList.add(purchase);
                                                }
                                            }

                                            if (listener !=null){
                                                // The reported code is the subscription query's
                                                // code. For example, two purchased in-app items and
                                                // one purchased subscription give a list of three
                                                // with the SUBS result code.
                                                listener.onQueryInventoryFinished(billingResult.getResponseCode(), purchasedList);
                                            }
                                        }
                                    });
                        } else {
                            if (listener !=null){
                                // Without subscription support, the listener gets only the in-app
                                // purchases and the in-app query's code.
                                listener.onQueryInventoryFinished(billingResult.getResponseCode(), purchasedList);
                            }
                        }
                    }
                });
    }

    /**
     * Re-runs processPurchases on the current in-app purchases, so a consumable whose earlier
     * consume failed is tried again. Nothing is posted to LiveData.
     */
    public void queryPurchasesAsyncForConsume() {
        TLog.i(TAG, "queryPurchasesAsyncForConsume called");
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
               processPurchases(list);
            }
        });
    }

    /**
     * Query Google Play Billing for existing purchases.
     *
     * New purchases will be provided to the PurchasesUpdatedListener.
     */
    public void queryPurchasesAsync(@BillingClient.SkuType String skuType) {
        // Processes the purchases of the given type and then posts them. Types other than INAPP
        // and SUBS start no query.
        TLog.i(TAG, "queryPurchasesAsync called");

        // Query inapp purchases.
        if (BillingClient.SkuType.INAPP.equals(skuType)) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(
                                @NonNull BillingResult billingResult,
                                @NonNull List<Purchase> purchasesList) {
                            // processPurchases only starts async work, so the purchases are posted
                            // before any consume or acknowledge has finished.
                            processPurchases(purchasesList);
                            ObserveData data = new ObserveData(billingResult.getResponseCode(), purchasesList);
                            queriedPurchases.postValue(data);
                        }
                    });
        }

        // Query subscriptions.
        if (BillingClient.SkuType.SUBS.equals(skuType)) {
            if (isSubscriptionSupported()) {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(
                                    BillingResult billingResult,
                                    List<Purchase> purchasesList) {
                                processPurchases(purchasesList);
                                ObserveData data = new ObserveData(billingResult.getResponseCode(), purchasesList);
                                queriedSubscriptions.postValue(data);
                            }
                        });
            } else {
                // Without subscription support, observers still get an event: it carries the
                // feature check's response code and a null list.
                queriedSubscriptions.postValue(new ObserveData(billingClient.isFeatureSupported(
                        BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode(), null));
            }
        }
    }

    /**
     *
     * @return true if subscriptions is supported
     */
    private boolean isSubscriptionSupported(){
        // Only OK means supported. SERVICE_DISCONNECTED returns false without a log, and every
        // other code returns false with a warning.
        BillingResult billingResult =
                billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        boolean isSupported = true;
        switch (billingResult.getResponseCode()){
            case BillingResponseCode.SERVICE_DISCONNECTED:
                isSupported = false;
                break;
            case BillingResponseCode.OK:
                break;
            default:
                isSupported = false;
                TLog.w(TAG, "isSubscriptionSupported() error:" + billingResult.getDebugMessage());
                break;
        }

        return isSupported;
    }

    public void querySkuDetailsAsync(@BillingClient.SkuType final String skuType,
                                     final List<String> skuList) {
        // Other types are ignored. The results come back through onSkuDetailsResponse, which picks
        // the target map from the types of the returned details.
        if (!BillingClient.SkuType.INAPP.equals(skuType) &&
                !BillingClient.SkuType.SUBS.equals(skuType)) {
            return;
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(skuType)
                .setSkusList(skuList)
                .build();
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * Starts the purchase UI and returns the library's immediate response code. The final result
     * arrives separately in onPurchasesUpdated.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // When the client is not ready, this only logs, and the flow is still launched.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + response + " " + debugMessage);
        return response;
    }

    /**
     * Acknowledges a single purchase by token and only logs the outcome. Unlike the
     * acknowledgements in processPurchases, it does not update the local cache.
     */
    public void acknowledgePurchase(String purchaseToken) {
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(TAG, "acknowledgePurchase: " + response + " " + debugMessage);
            }
        });
    }

}
