/*
 * Connects a game engine to Google Play billing through BillingClientLifecycle. The engine can be
 * Cocos2d-x through the JNI native methods, Unity through UnityMessageListener messages, or plain
 * Android through AndroidIAPListener. Purchase, restore, subscription and product-info requests
 * first pass the isBillingAvailable gate. They are then served from the local PurchaseDatabase or
 * from the billing client. The client's LiveData results are observed on the main activity and
 * routed through the native* dispatchers to whichever platform AppPlateform reports. initIAP, with
 * platformCode set to Google Play, has to run before configSkus and every request, because nearly
 * every path dereferences mGpBillingHelper. lastPurchaseKey and queryNative carry state from a
 * request to its asynchronous answer.
 */
package com.common.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.common.android.InternalInterfaceManager;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.application.BaseApplication;
import com.common.android.iap.billing.BillingClientLifecycle;
import com.common.android.iap.billing.beans.ObserveData;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.iap_gp_v5.IabHelper;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UnityIAPListener itself: the constructor registers this object, so on Unity each
 * dispatched event ends up in one of the On* methods below, which wrap it as JSON and send it to
 * the configured game object.
 */
public class SSCIAPHelper implements UnityIAPListener {
    private static final String TAG = "SSCIAPHelper";
    private static SSCIAPHelper instance;
    /**
     * Set true only by configSkus on Google Play. Together with setupPrepared it forms the
     * isBillingAvailable gate checked by every query and purchase.
     */
    private boolean bBillingAvailable = false;
    private boolean bAlphaTesting = false;
    private boolean bRestoreOrQuerry = true;
    /**
     * The last non-empty SKU JSON accepted by configSkus. It is compared structurally with the
     * next call so that an identical configuration is not pushed to the billing client twice.
     */
    private String lastIapJsonForInit = null;
    public IabHelper mHelper;
    public BillingClientLifecycle mGpBillingHelper;
    private OnConsumeFinishedListener consumeListener;
    private OnIabPurchaseFinishedListener purchaseListener;
    private QueryInventoryFinishedListener queryListener;
    /**
     * Product ID of the most recent purchase or subscribe request. Failure dispatch reports this
     * field rather than an ID taken from the result, so when requests overlap, a failure is
     * reported under the later ID.
     */
    private String lastPurchaseKey;
    private boolean mIsDebugMode;
    /**
     * True only after initNativeEnv. It guards the JNI calls NativeSetupFinished and
     * nativeFinalize, so native code is never called before nativeInit. initIAP resets it to
     * false, so initNativeEnv has to follow initIAP for the setup result to reach native code.
     */
    private boolean mBNativeInited;
    /**
     * Sku type passed by upgradeOrDowngradeSubscription. FLOW_TYPE_SUBS below is compared with
     * SkuDetails.getType() to recognise subscription purchases.
     */
    public static final String SKU_TYPE_MANAGE="Managed";
    public static final String SKU_TYPE_UNMANAGE="Unmanaged";
    public static final String FLOW_TYPE_INAPP="inapp";
    public static final String FLOW_TYPE_SUBS="subs";

    private AndroidIAPListener androidIapListener;

    /**
     * Native callbacks for Cocos2d-x, invoked only from the dispatchers when
     * AppPlateform.isCocos2dx() is true.
     */
    public native void NativeSetupFinished(boolean successed);

    public native void purchaseSuccess(String product_id);

    public native void purchaseFailed(String product_id, int response_index);

    public native void consumeSuccess(String product_id);

    public native void consumeFailed(int response_index, String product_id);

    public native void queryFailed(int response_index);

    public native void querySuccess(String[] quetied_products);


    /**
     * Must be PlatformCode.GOOGLE_PLAY before initIAP. With any other value, initIAP, configSkus
     * and the store queries skip all of their work.
     */
    public static int platformCode;


    private boolean consumeNative;
    private boolean purchaseNative;
    /**
     * Set by onQuery_Native. nativeQuerySuccess and nativeQueryFailed deliver only while it is
     * true and then clear it, so one native query yields at most one result callback, and results
     * of queries that did not set it are dropped.
     */
    private boolean queryNative;

    private OnCustomIabSetupFinishedListener customSetupListener;
    /**
     * Billing setup callback registered on the billing client by initIAP. It records the outcome
     * in setupPrepared first, so isBillingAvailable reflects it, then forwards it to the caller's
     * listener and, once native code is initialised, to the engine.
     */
    private OnCustomIabSetupFinishedListener internalSetupListener = new OnCustomIabSetupFinishedListener() {

        @Override
        public void onIabSetupFinished(IabResult result) {
            setupPrepared = result.isSuccess();
            if (customSetupListener != null) {
                customSetupListener.onIabSetupFinished(result);
            }
            if (mBNativeInited) {
                NativeSetupFinished(result.isSuccess());
            }
        }

    };
    /**
     * Overwrites the static instance, so getInstance returns the most recently constructed helper.
     */
    public SSCIAPHelper(Context context) {
        instance = this;
        setUnityIAPListener(this);
    }

    public void onStartSetupBilling()
    {

    }


    /**
     * Null before any construction and after destory.
     */
    public static SSCIAPHelper getInstance() {
        return instance;
    }

    /***
     * 业务逻辑 (input)接口
     */

    public void onPurchase_Native(final String productID, final String skuType) {
        onPurchase(productID, skuType, null);
    }

    /**
     * Engine entry point for subscriptions. It first checks for an active subscription with the
     * same ID prefix, so an existing plan is replaced rather than bought a second time.
     */
    public void onSbuscription_Native(String productID,String skuType){
        subscribe(productID, skuType);
    }

    /**
     * The flag has to be set before onQuery, because the dispatchers drop results while it is
     * false.
     */
    public void onQuery_Native(boolean isLocal) {
        queryNative = true;
        onQuery(isLocal, null);
    }

    /**
     * 初始化 internal helper
     */
    public void initIAP() {
        // Gets the shared billing client and attaches the setup listener before the lifecycle
        // observer is added, so the connection result cannot arrive before anyone is listening.
        if (platformCode == PlatformCode.GOOGLE_PLAY) {
            mGpBillingHelper = BillingClientLifecycle.getInstance(CustomActivityManager.getInstance().getApplication());
            if (mGpBillingHelper != null) {
                mGpBillingHelper.setOnIabSetupFinishedListener(internalSetupListener);
                // The billing client is built and connected on the main activity's ON_CREATE,
                // posted so the caller's setup listener is set by then.
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = CustomActivityManager.getInstance().getMainActivity();
                        if (activity != null) {
                            ((LifecycleOwner) activity).getLifecycle().addObserver(mGpBillingHelper);
                        }
                    }
                });
            }
            // Reset here, so initNativeEnv must be called after initIAP for native setup callbacks
            // to fire.
            mBNativeInited = false;
        }
    }

    /**
     * Finalizes native code only if it was initialised, then clears the singleton, after which
     * getInstance returns null.
     */
    public void destory() {
        if (mBNativeInited) {
            nativeFinalize();
        }
        instance = null;
    }

    /**
     * Routes a restore or query failure to the active platform, only when a native query is
     * pending. Unity needs both a message listener and unityIAPListener. Android gets the text
     * from ResponseCode.getMessage.
     */
    private void nativeQueryFailed(int errorCode) {
        TLog.d(TAG, "nativeQueryFailed called");
        if (queryNative) {
            if (AppPlateform.isCocos2dx()) {
                queryFailed(errorCode);
            } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                if(unityIAPListener!=null) {
                    unityIAPListener.OnRestoreFailed(ResponseCode.getMessage(errorCode));
                }

            } else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
                getAndroidIapListener().OnRestoreFailed(ResponseCode.getMessage(errorCode));
            }

            queryNative = false;
        }
    }

    /**
     * Routes restored product IDs to the active platform. Cocos2d-x receives the array unchanged.
     * On Unity and Android, a null array becomes OnNoRestore, a non-empty one becomes
     * OnRestoreQuerrySuccess, and an empty one sends nothing. For example, {"a","b"} gives
     * ["a","b"], {} gives no callback, and null gives OnNoRestore.
     */
    private void nativeQuerySuccess(String[] products) {
        TLog.d(TAG, "nativeQuerySuccess called");
        if (queryNative) {
            if (AppPlateform.isCocos2dx()) {
                querySuccess(products);
            } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                if (products != null) {
                    List<String> productIDs = Arrays.asList(products);
                    if(!productIDs.isEmpty()) {
                        if(unityIAPListener!=null){
                            unityIAPListener.OnRestoreQuerrySuccess(productIDs);
                        }
                    }
                } else {
                    if(unityIAPListener!=null){
                        unityIAPListener.OnNoRestore(null);
                    }
                }

            } else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
                if (products != null) {

                    List<String> productIDs = Arrays.asList(products);
                    if(!productIDs.isEmpty()) {
                        getAndroidIapListener().OnRestoreQuerrySuccess(productIDs);
                    }
                } else {
                    getAndroidIapListener().OnNoRestore(null);
                }
            }
            queryNative = false;
        }
    }

    /**
     * Only the Unity branch emits a begin event. Cocos2d-x receives nothing at the start of a
     * purchase.
     */
    private void nativePurchaseBegin() {
        TLog.d(TAG, "nativePurchaseBegin called");
        if (AppPlateform.isCocos2dx()) {

        } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            if(unityIAPListener!=null) {
                unityIAPListener.OnPurchaseBegin();
            }
        } else if (AppPlateform.isAndroid()) {
            getAndroidIapListener();
        }
    }

    private void nativePurchaseEnd() {
        TLog.d(TAG, "nativePurchaseEnd called");
        if (AppPlateform.isCocos2dx()) {

        } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            if(unityIAPListener!=null) {
                unityIAPListener.OnPurchaseEnd();
            }
        } else if (AppPlateform.isAndroid()) {
            getAndroidIapListener();
        }
    }

    /**
     * Every success is followed by the end event, so Unity sees the sequence begin, success, end.
     */
    private void nativePurchaseSuccess(String productID) {
        TLog.d(TAG, "nativePurchaseSuccess called, sku = " + productID);
        if (AppPlateform.isCocos2dx()) {
            purchaseSuccess(productID);
        } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            if(unityIAPListener!=null) {
                unityIAPListener.OnPurchaseSuccess(productID);
            }
        } else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
            getAndroidIapListener().OnPurchaseSuccess(productID);
        }
        nativePurchaseEnd();
    }

    /**
     * Reports lastPurchaseKey, not an ID carried by the result, then emits the end event, just as
     * success does.
     */
    private void nativePurchaseFailed(int errorCode) {
        TLog.d(TAG, "nativePurchaseFailed called");
        if (AppPlateform.isCocos2dx()) {
            Log.d(TAG, "purchase failed,product_id = " + lastPurchaseKey + ",response_index = " + errorCode);
            purchaseFailed(lastPurchaseKey, errorCode);
        } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            if(unityIAPListener!=null) {
                unityIAPListener.OnPurchaseFailed(lastPurchaseKey, errorCode);
            }
        } else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
            getAndroidIapListener().OnPurchaseFailed(lastPurchaseKey, errorCode);
        }

        nativePurchaseEnd();
    }

    /**
     * 供SDK外部，对购买商户进行同步查询
     *
     * @param isLocal
     * @param listener
     */
    public void onQuery(final boolean isLocal, QueryInventoryFinishedListener listener) {
        queryListener = listener;
        // Setup has not succeeded or SKUs are not configured: fail with code 11 to both the
        // listener and the engine.
        if (!isBillingAvailable()) {
            if (null != listener) {
                listener.onQueryInventoryFinished(11, null);

            }
            nativeQueryFailed(11);
            return;
        }

        if (isLocal) {
            if (platformCode == PlatformCode.GOOGLE_PLAY) {
                Context context = CustomActivityManager.getInstance().getApplicationContext();
                // Without an application context this returns with no callback at all.
                if (context == null) {
                    return;
                }

                PurchaseDatabase db = new PurchaseDatabase(context);
                Cursor cursor = db.queryAllPurchasedItems();
                Inventory inventory = new Inventory();

                // Each cached row holds the purchase JSON and the SKU details JSON. Gson rebuilds
                // the objects, and empty columns are skipped.
                while (cursor.moveToNext()) {

                    String purchaseString = cursor.getString(cursor.getColumnIndex("json"));
                    String skuDetailString = cursor.getString(cursor.getColumnIndex("details"));

                    Gson gson = new Gson();
                    if (!TextUtils.isEmpty(purchaseString)) {

                        Purchase purchase = gson.fromJson(purchaseString, Purchase.class);

                        if (purchase != null) {
                            inventory.addPurchase(purchase);
                        }
                    }

                    if (!TextUtils.isEmpty(skuDetailString)) {
                        SkuDetails skuDetails = gson.fromJson(skuDetailString, SkuDetails.class);
                        if (skuDetails != null) {
                            inventory.addSkuDetails(skuDetails);
                        }
                    }
                }

                cursor.close();
                db.close();

                // An empty cache falls back to the store. The purchases observer is what turns the
                // store's answer into nativeQuery* callbacks, so it is registered along with the
                // in-app query.
                if (inventory.getAllPurchases().isEmpty()) {
                    // nothing in the local cache, query the store instead
                    addObserverForQueriedPurchases();
                    queryFromServer("inapp");
                } else {
                    //query from local cache success!

                    String[] purchaseArray = convertInventory(inventory.getAllPurchases());


                    nativeQuerySuccess(purchaseArray);

                }
            }
        }

        // The remote path answers through a direct callback instead of LiveData. A null or empty
        // list counts as failure and reports the store's response code.
        if (!isLocal) {
            mGpBillingHelper.queryPurchasesAsyncForRestore(new QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(int response, List<Purchase> purchases) {

                    if (purchases != null && !purchases.isEmpty()) {
                        TLog.e(TAG, "mGpBillingHelper.restore:>onQueryInventoryFinished != null");
                        String[] purchaseArray = new String[purchases.size()];
                        for (int i = 0; i < purchases.size(); i++) {

                            // Only the first SKU of each purchase is reported, so a purchase
                            // covering several SKUs shows up under one ID.
                            purchaseArray[i] =   purchases.get(i).getSkus().get(0);

                        }
                        nativeQuerySuccess(purchaseArray);
                    } else {
                        TLog.e(TAG, "mGpBillingHelper.restore:>onQueryInventoryFinished-->nativePurchaseFailed1");
                        nativeQueryFailed(response);
                    }

                }
            });
        }

    }

    /**
     * Posted to the UI thread because LiveData.observe must be called on the main thread. Removing
     * the activity's earlier observers first means only the latest request's listener and prefixes
     * react to the next value. With no main activity, no observer is attached and the query gets
     * no answer.
     */
    private void addObserverForQueriedSubscriptions(final SubsQueryListener subsQueryListener, final boolean bNotifyEngine, final String... skuPrefix) {

        if (platformCode == PlatformCode.GOOGLE_PLAY) {

            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = CustomActivityManager.getInstance().getMainActivity();
                    if (activity != null) {
                        if (mGpBillingHelper.queriedSubscriptions.hasObservers()) {
                            mGpBillingHelper.queriedSubscriptions.removeObservers((LifecycleOwner) activity);
                        }

                        mGpBillingHelper.queriedSubscriptions.observe((LifecycleOwner) activity, new Observer<ObserveData>() {
                            @Override
                            public void onChanged(ObserveData data) {
                                TLog.e(TAG, "mGpBillingHelper.purchases:onChanged");
                                if (data != null) {
                                    if (data.isSuccess()) {
                                        // A successful result goes to prefix matching. A failed or
                                        // null result marks every requested prefix invalid.
                                        dealWithQueriedSubscriptionData(data.getPurchaseList(), subsQueryListener, bNotifyEngine, skuPrefix);
                                    } else {
                                        TLog.e(TAG, "mGpBillingHelper.queriedSubscriptions:onChanged-->nativePurchaseFailed2");
                                        notifySubscriptionQueryFailed(skuPrefix);
                                    }
                                } else {
                                    TLog.e(TAG, "mGpBillingHelper.queriedSubscriptions:onChanged-->nativePurchaseFailed3");
                                    notifySubscriptionQueryFailed(skuPrefix);
                                }
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * Same pattern as the subscription observer, but for in-app purchases: each new value is
     * mapped to product IDs and sent to nativeQuerySuccess or nativeQueryFailed.
     */
    private void addObserverForQueriedPurchases() {
        if (platformCode == PlatformCode.GOOGLE_PLAY) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = CustomActivityManager.getInstance().getMainActivity();
                    if (activity != null) {
                        if (mGpBillingHelper.queriedPurchases.hasObservers()) {
                            mGpBillingHelper.queriedPurchases.removeObservers((LifecycleOwner) activity);
                        }
                        mGpBillingHelper.queriedPurchases.observe((LifecycleOwner) activity, new Observer<ObserveData>() {
                            @Override
                            public void onChanged(ObserveData data) {
                                TLog.e(TAG, "mGpBillingHelper.purchases:onChanged");

                                if (data != null) {
                                    if (data.isSuccess()) {
                                        List<Purchase> purchases = data.getPurchaseList();
                                        // A successful response with no purchases is reported as a
                                        // failure carrying the store's response code, not as an
                                        // empty success.
                                        if (purchases != null && !purchases.isEmpty()) {
                                            TLog.e(TAG, "mGpBillingHelper.queriedPurchases:onChanged-->purchases != null");
                                            String[] purchaseArray = new String[purchases.size()];

                                            for (int i = 0; i < purchases.size(); i++) {
                                                purchaseArray[i] = purchases.get(i).getSkus().get(0);
                                            }

                                            nativeQuerySuccess(purchaseArray);
                                        } else {
                                            TLog.e(TAG, "mGpBillingHelper.queriedPurchases:onChanged-->nativePurchaseFailed1");
                                            nativeQueryFailed(data.getResponseCode());
                                        }
                                    } else {
                                        TLog.e(TAG, "mGpBillingHelper.queriedPurchases:onChanged-->nativePurchaseFailed2");
                                        nativeQueryFailed(data.getResponseCode());
                                    }
                                } else {
                                    TLog.e(TAG, "mGpBillingHelper.queriedPurchases:onChanged-->nativePurchaseFailed3");
                                    // No data at all is reported with code 11, because no response
                                    // code is available.
                                    nativeQueryFailed(11);
                                }
                            }
                        });


                    }
                }
            });
        }
    }


    /**
     * 从服务器查询 sku purchase
     */
    private void queryFromServer(final String skuType) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        if (!Utils.checkNetwork(context)) {
            nativeQueryFailed(11);
            TLog.e(TAG, "没有网络，return！！");
            return;
        }

        mGpBillingHelper.queryPurchasesAsync(skuType);

    }

    /**
     * Maps each purchase to its first SKU: [p1 with skus [x, y], p2 with [z]] gives ["x", "z"]. A
     * null list returns null, which nativeQuerySuccess turns into OnNoRestore.
     */
    private String[] convertInventory(List<Purchase> purchases) {
        String[] purchaseArray = null;

        if (purchases != null) {
            purchaseArray = new String[purchases.size()];
            for (int i = 0; i < purchases.size(); i++) {

                purchaseArray[i] = purchases.get(i).getSkus().get(0);

            }

        }
        return purchaseArray;
    }

    /**
     * Product ID to the sku type it was last requested with; a repeated ID overwrites its entry.
     */
    private Map<String, String> cacheSkus = new HashMap<String, String>();

    /**
     * 供SDK外部，对商品进行购买
     * 执行商品内部购买
     */
    public void purchaseOrSubscription(final String productID, final String skuType, final String oldSku) {

        nativePurchaseBegin();
        lastPurchaseKey = productID;
        cacheSkus.put(productID, skuType);
        if (!isBillingAvailable()) {
            nativePurchaseFailed(11);
            return;
        }
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        boolean isNetWorkON = Utils.checkNetwork(context);
        // Without a network the purchase fails with code 11 at once, before the billing flow is
        // touched.
        if (isNetWorkON) {
            if (platformCode == PlatformCode.GOOGLE_PLAY) {

                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = CustomActivityManager.getInstance().getMainActivity();
                        if (activity != null) {
                            // Drops the observer left by a previous purchase, so only this
                            // request's productID is matched against the next purchases value.
                            if (mGpBillingHelper.purchases.hasObservers()) {
                                mGpBillingHelper.purchases.removeObservers((LifecycleOwner) activity);
                            }
                            mGpBillingHelper.purchases.observe((LifecycleOwner) activity, new Observer<ObserveData>() {
                                @Override
                                public void onChanged(ObserveData data) {
                                    TLog.e(TAG, "mGpBillingHelper.purchases:onChanged");

                                    //断开launchBillingFlow层级粒度的锁
                                    InternalInterfaceManager.getInstance().setLaunchBillingFlow(false);

                                    if (data != null) {
                                        if (data.isSuccess()) {
                                            if (data.getPurchaseList() != null && !data.getPurchaseList().isEmpty()) {
                                                TLog.e(TAG, "mGpBillingHelper.purchases:onChanged-->purchases != null");

                                                List<Purchase> list = data.getPurchaseList();

                                                // Success requires a returned purchase whose first
                                                // SKU equals the requested productID.
                                                for (Purchase purchase : list) {
                                                    if (purchase.getSkus().get(0).equals(productID)) {
                                                        nativePurchaseSuccess(productID);
                                                        return;
                                                    }
                                                }

                                            } else {
                                                TLog.e(TAG, "mGpBillingHelper.purchases:onChanged-->nativePurchaseFailed1");
                                                nativePurchaseFailed(data.getResponseCode());
                                            }
                                        } else {
                                            TLog.e(TAG, "mGpBillingHelper.purchases:onChanged-->nativePurchaseFailed2");
                                            nativePurchaseFailed(data.getResponseCode());
                                        }
                                    } else {
                                        TLog.e(TAG, "mGpBillingHelper.purchases:onChanged-->nativePurchaseFailed3");
                                        nativePurchaseFailed(11);
                                    }
                                }
                            });

                            // Null means the billing helper holds no details for this product, so
                            // the purchase fails with code 11 before any flow is launched.
                            SkuDetails skuDetails = mGpBillingHelper.getSkuDetails(productID);
                            if (skuDetails == null) {
                                Log.e("Billing", "Could not find SkuDetails to make purchase.");
                                nativePurchaseFailed(11);
                            } else {
                                BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                                // For a replacement, the old purchase token is looked up in the
                                // local database. If the old SKU is not found there, the flow
                                // becomes a plain purchase of the new SKU.
                                if (oldSku != null && !oldSku.equals(productID)) {

                                    Purchase old = mGpBillingHelper.getPurchasedItemFromLocalDB(oldSku);
                                    if (old != null) {
                                        params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(old.getPurchaseToken()).build());
                                    }
                                }
                                BillingFlowParams flowParams = params.build();
                                //设置launchBillingFlow层级粒度的锁
                                InternalInterfaceManager.getInstance().setLaunchBillingFlow(true);
                                AnalyticsCenter.getInstace().sendEvent2Firebase("launchBillingFlow", new Bundle());
                                mGpBillingHelper.launchBillingFlow(activity, flowParams);
                            }
                        }
                    }
                });

            }
        } else {
            nativePurchaseFailed(11);
        }


    }

    /**
     * Builds the subscription prefix from the dot-separated segments that come before the period
     * word. For "com.game.vip.monthly" the loop collects "com.game.vip." and, on reaching
     * "monthly", trims the last dot to "com.game.vip". A SKU containing none of the period words
     * gives "". Words are tried in list order, so "half-yearly" matches before "yearly".
     */
    private String getSubscribeSkuPrefix(String sku) {
        String prefix = "";
        if (!TextUtils.isEmpty(sku)) {
            List<String> postTailList = Arrays.asList("weekly", "monthly", "half-yearly", "yearly");
            for (String postTail : postTailList) {
                if (sku.toLowerCase().contains(postTail)) {
                    String[] field = sku.split("\\.");
                    for (String aFiled : field) {
                        if (aFiled.equals(postTail)) {
                            prefix = prefix.substring(0, prefix.lastIndexOf("."));
                            break;
                        }
                        prefix += aFiled + ".";
                    }
                    break;
                }
            }
        }
        return prefix;
    }

    /**
     * Sets lastPurchaseKey early, so a failure from the prefix query is reported under this ID.
     * The subscription query runs with engine notification off, so only the callback below reacts
     * to it.
     */
    private void subscribe(String productID, final String skuType) {
        final String productId = productID;
        lastPurchaseKey = productID;
        String subcriptionSkuPrefix = getSubscribeSkuPrefix(productID);//通过传递进来的skuid生成的prefix
        querySubcriptionInfoWithCallback(new SubsQueryListener() {

            @Override
            public void onUnkownException() {
                TLog.d(TAG, "Query Subcription Info with unknown issue: may be no gp account login! ");
                // Emits begin before failed, so the engine sees the same begin, fail, end sequence
                // as a normal failed purchase.
                nativePurchaseBegin();
                nativePurchaseFailed(11);
            }

            @Override
            public void onQuerySuccess(String prefix, String purchasedSkuId, boolean bActive) {
                // An active subscription whose prefix occurs in the new ID, for example active
                // "com.game.vip.monthly" and request "com.game.vip.yearly", is replaced. Anything
                // else is bought directly.
                if (bActive && productId.contains(prefix)) {
                    TLog.d(TAG, "Subscription upgrade or downgrade ");
                    upgradeOrDowngradeSubscription(purchasedSkuId, productId);
                } else {
                    TLog.d(TAG, "Subscription directly ");
                    purchaseOrSubscription(productId, skuType, null);
                }
            }

        }, false, subcriptionSkuPrefix);
    }

    /**
     * 供SDK外部，对商品进行购买
     *
     * @param productID
     * @param listener
     * @param skuType
     */
    public void onPurchase(String productID, String skuType, OnIabPurchaseFinishedListener listener) {
        purchaseOrSubscription(productID, skuType, null);
    }

    /**
     * Forwards the key to the billing client. Before initIAP has created it, the call only logs an
     * error.
     */
    public void setPublicKey(String key) {
        if (mGpBillingHelper != null) {
            mGpBillingHelper.setPublicKey(key);
        } else {
            android.util.Log.e(getClass().toString(), "mHelper is null!");
        }
    }

    /**
     * Both SKUs must share everything before their last dot. "com.game.vip.monthly" and
     * "com.game.vip.yearly" both give "com.game.vip" and proceed. A mismatch returns after a log,
     * with no callback to the engine.
     */
    public void upgradeOrDowngradeSubscription(String oldSku, String newSku) {
        if (TextUtils.isEmpty(oldSku) || TextUtils.isEmpty(newSku)) {
            return;
        }

        String oldPreFix = oldSku.substring(0, oldSku.lastIndexOf("."));
        String newPreFix = newSku.substring(0, newSku.lastIndexOf("."));

        if (!oldPreFix.equals(newPreFix)) {
            android.util.Log.e(TAG, "upgrade or downgrade the subscription should be among the same type ! ");
            return; //subscription type mismatch
        }

        purchaseOrSubscription(newSku, SKU_TYPE_MANAGE, oldSku);
    }


    /**
     * Only Unity is told: it receives OnProductsInfos with an empty payload. The other platforms
     * just log.
     */
    private void notifyProductInfosQueryFailed() {
        if (AppPlateform.isCocos2dx()) {
            Log.d(TAG, "query products info failed, cocos2dx does not implement!");
        } else if (AppPlateform.isUnity3D()) {
            if (getUnityMessageListener() != null) {
                getUnityMessageListener().sendMessage(getGameObjName(), "OnProductsInfos", "");
            }
        } else if (AppPlateform.isAndroid()) {
            Log.d(TAG, "query products info failed, android native does not implement!");
        }
    }

    /**
     * Unity gets a single flat JSON object for one prefix and a "subs" array for several, each
     * entry with is_valid "0" and an empty id. Android gets onSubscriptionInvalid once per prefix.
     * Cocos2d-x is not notified.
     */
    private void notifySubscriptionQueryFailed(final String... skuPrefix) {
        List<String> skuList = Arrays.asList(skuPrefix);
        if (AppPlateform.isUnity3D()) {
            JSONObject json = new JSONObject();
            if (skuList.size() == 1) {
                try {
                    json.put("is_valid", "0");
                    json.put("id_prefix", skuList.get(0));
                    json.put("id", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {

                    JSONArray jsonArray = new JSONArray();
                    for (String aSkuPrefix : skuList) {
                        JSONObject subsJson = new JSONObject();
                        subsJson.put("is_valid", "0");
                        subsJson.put("id_prefix", aSkuPrefix);
                        subsJson.put("id", "");
                        jsonArray.put(subsJson);
                    }
                    json.putOpt("subs", jsonArray);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //unity接口调用
            if (getUnityMessageListener() != null) {
                getUnityMessageListener().sendMessage(getGameObjName(), "OnSubscriptionStatus", json.toString());
            }

        } else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
            for (String aSkuPrefix : skuList) {
                getAndroidIapListener().onSubscriptionInvalid(aSkuPrefix);
            }
        }
    }

    /**
     * Turns the store's subscription purchases into a valid or invalid entry per prefix. More than
     * one prefix is rejected with only a log, so the listener and the engine get no answer in that
     * case.
     */
    private void dealWithQueriedSubscriptionData(List<Purchase> purchases, final SubsQueryListener subsQueryListener, boolean bNotifyGameEngine, String... skuPrefix) {

        android.util.Log.d(TAG, "Query inventory was successful.");
        Map<String, SubscriptionItem> subscriptionMap = new HashMap<>();
        final List<String> skuList = Arrays.asList(skuPrefix);
        if (skuList.size() > 1) {
            Log.e(TAG, "暂不支持多个不同sku前缀的支持");
            return;
        }
        //发现已经购买的sku列表
        if (!purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                SkuDetails skuDetails = mGpBillingHelper.getSkuDetails(purchase.getSkus().get(0));
                // A purchase counts as a subscription when its details report type subs, or when
                // no details are cached for it at all.
                if(skuDetails==null||skuDetails.getType().equals(FLOW_TYPE_SUBS)){
                    for (String aSkuPrefix : skuList) {
                        if (purchase.getSkus().get(0).startsWith(aSkuPrefix)) {
                            SubscriptionItem item = new SubscriptionItem();

                            item.setId(purchase.getSkus().get(0));

                            item.setIsValid("1");
                            item.setPreFix(aSkuPrefix);
                            // Keyed by prefix, so when several purchases match one prefix, the
                            // last one in the list wins.
                            subscriptionMap.put(aSkuPrefix, item);
                        }
                    }

                }
            }
        }



        //没有发现已经购买的sku列表
        if (subscriptionMap.isEmpty()) {

            //still notify des engine
            for (String aSkuPrefix : skuList) {
                if (!subscriptionMap.containsKey(aSkuPrefix)) {
                    SubscriptionItem item = new SubscriptionItem();

                    item.setId("");
                    item.setIsValid("0");
                    item.setPreFix(aSkuPrefix);

                    subscriptionMap.put(aSkuPrefix, item);
                }
            }
        }


        Set<String> preFixSet = subscriptionMap.keySet();


        //post messages -> engine according to the calling of querySubscriptionInfo interface
        JSONObject json = new JSONObject();
        // With exactly one prefix, the map always ends up with one entry, valid or invalid, so
        // this branch is taken. The array branch runs only when no prefixes were passed, and then
        // it sends an empty "subs" array. Example: prefix "com.game.vip" and an owned
        // "com.game.vip.monthly" give
        // {"is_valid":"1","id":"com.game.vip.monthly","id_prefix":"com.game.vip"}.
        if (subscriptionMap.size() == 1) {
            String key = preFixSet.iterator().next();
            SubscriptionItem item = subscriptionMap.get(key);
            if (item != null) {
                try {
                    json.put("is_valid", item.getIsValid());
                    json.put("id", item.getId());
                    json.put("id_prefix", item.getPreFix());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The listener is informed whether or not engine notification is enabled.
                if (subsQueryListener != null) {
                    subsQueryListener.onQuerySuccess(item.getPreFix(), item.getId(), "1".equals(item.getIsValid()) ? true : false);
                }
            }

        } else {

            try {
                JSONArray jsonArray = new JSONArray();
                for (String key : preFixSet) {
                    SubscriptionItem item = subscriptionMap.get(key);
                    if (item != null) {
                        JSONObject subsJson = new JSONObject();
                        subsJson.put("is_valid", item.getIsValid());
                        subsJson.put("id_prefix", item.getPreFix());
                        subsJson.put("id", item.getId());
                        jsonArray.put(subsJson);

                        if (subsQueryListener != null) {
                            subsQueryListener.onQuerySuccess(item.getPreFix(), item.getId(), "1".equals(item.getIsValid()) ? true : false);
                        }
                    }
                }
                json.putOpt("subs", jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "json = " + json.toString());

        // Only the public querySubscriptionInfo path sets this, so subscribe's internal check
        // stays invisible to the engine.
        if (bNotifyGameEngine) {

            TLog.d(TAG, "querySubcriptionInfo success, notify engine with valid subscription status");
            if (AppPlateform.isUnity3D()) {
                if (getUnityMessageListener() != null) {

                    getUnityMessageListener().sendMessage(getGameObjName(), "OnSubscriptionStatus", json.toString());
                }
            } else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
                for (String aSkuPrefix : skuList) {
                    if (subscriptionMap.containsKey(aSkuPrefix) && "1".equals(subscriptionMap.get(aSkuPrefix).getIsValid())) {
                        getAndroidIapListener().onSubscriptionValid(aSkuPrefix);
                    } else {
                        getAndroidIapListener().onSubscriptionInvalid(aSkuPrefix);
                    }
                }
            }

        }
    }

    /**
     * When billing is unavailable, a supplied listener takes the failure in place of the engine
     * notification. Otherwise the observer is registered along with the subscription query, and
     * the result arrives through dealWithQueriedSubscriptionData.
     */
    private void querySubcriptionInfoWithCallback(SubsQueryListener subsQueryListener, boolean bNotifyEngine, final String... skuPrefix) {
        if (!isBillingAvailable()) {

            //invalid return;
            if (subsQueryListener != null) {
                subsQueryListener.onUnkownException();
            } else {
                TLog.d(TAG, "querySubcriptionInfo failed, notify engine with invalid subscription status");
                notifySubscriptionQueryFailed(skuPrefix);
            }

            return;
        }

        if (skuPrefix == null) {
            return;
        }

        if (platformCode == PlatformCode.GOOGLE_PLAY) {
            addObserverForQueriedSubscriptions(subsQueryListener, bNotifyEngine, skuPrefix);
            queryFromServer("subs");
        }


    }

    /**
     * 供SDK外部接口，查询订阅的状态
     * 参数传递订阅商品的前缀，而非最近一次被调用的订阅skuid
     *
     * @param skuPrefix
     */
    public void querySubscriptionInfo(final String... skuPrefix) {
        querySubcriptionInfoWithCallback(null, true, skuPrefix);
    }

    /**
     * 是否初始化sdk,并且已配置sku
     *
     * @return
     */
    private boolean isBillingAvailable() {
        return setupPrepared && bBillingAvailable;
    }

    /**
     * Both strings must parse as JSON objects. The comparison is structural, so {"a":1,"b":2}
     * equals { "b":2, "a":1 } even though the texts differ.
     */
    private boolean isJsonEqual(String s1, String s2) {

        JsonParser parser = new JsonParser();
        return ((JsonObject) parser.parse(s1)).equals((JsonObject) parser.parse(s2));

    }

    private boolean setupPrepared = false;

    /**
     * Proceeds even when setup is not yet prepared, and only logs a warning. bBillingAvailable
     * becomes true as soon as the call is handed to the billing client.
     */
    public void configSkus(String param) {
        if (!setupPrepared) {
            TLog.e(TAG, TAG + ":IAP SDK is NOT prepared!");
        }

        if (!TextUtils.isEmpty(param)) {
            // lastIapJsonForInit holds the last JSON configured, so only a repeat of that one is
            // skipped.
            if (!TextUtils.isEmpty(lastIapJsonForInit)) {
                if (isJsonEqual(lastIapJsonForInit, param)) {
                    TLog.w(TAG, TAG + ":skusJson与上次的值相同，不需要再配置了");
                    return;
                }
            }
            // Stored before forwarding, so a later identical call is skipped even if this one did
            // not take effect.
            lastIapJsonForInit = param;

            if (platformCode == PlatformCode.GOOGLE_PLAY) {
                mGpBillingHelper.configSkus(param);
                bBillingAvailable = true;
            }
        }
    }

    /**
     * 请求商品的本地显示信息
     */
    public void queryProductsInfo(String... productIds) {
        if (!isBillingAvailable()) {
            notifyProductInfosQueryFailed();
            return;
        }

        if (productIds == null) {
            return;
        }
        if (platformCode == PlatformCode.GOOGLE_PLAY) {
            List<String> skuList = Arrays.asList(productIds);

            JSONArray productsArray = new JSONArray();
            //init json array according to queried sku details

            for (String productID : skuList) {
                SkuDetails skuDetails = mGpBillingHelper.getSkuDetails(productID);
                if (skuDetails != null) {
                    JSONObject jsonObject = new JSONObject();


                    try {
                        // Each entry carries the display price, description, title, currency code
                        // and SKU, read from the cached SkuDetails.
                        jsonObject.put("localizedPrice", skuDetails.getPrice());
                        jsonObject.put("localizedDescription", skuDetails.getDescription());
                        jsonObject.put("localizedTitle", skuDetails.getTitle());
                        jsonObject.put("localeId", skuDetails.getPriceCurrencyCode());
                        jsonObject.put("productId", skuDetails.getSku());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    productsArray.put(jsonObject);

                }
            }

            String productsJson = "";
            if (productsArray.length() > 0) {
                productsJson = productsArray.toString();
                TLog.d(TAG, "products json:" + productsJson);
            }
            if (AppPlateform.isUnity3D() && getUnityMessageListener() != null) {
                getUnityMessageListener().sendMessage(getGameObjName(), "OnProductsInfos", productsJson);
            }

        }
    }

    /**
     * Delegates consumption of owned purchases entirely to the billing client's consume query;
     * nothing here is notified of the outcome.
     */
    public void onConsumePurchaseAll() {
        mGpBillingHelper.queryPurchasesAsyncForConsume();
    }

    public void setSetupBillingListener(OnCustomIabSetupFinishedListener listener) {
        this.customSetupListener = listener;
    }

    public boolean getDebugMode() {
        return mIsDebugMode;
    }

    public void setDebugMode(boolean bDebug) {
        mIsDebugMode = bDebug;
    }

    public boolean isAlphaTesting() {
        return bAlphaTesting;
    }

    @Deprecated
    public void setAlphaTesting(boolean bAlphaTesting) {
        this.bAlphaTesting = bAlphaTesting;
    }

    /**
     * nativeInit runs before the flag is set, so no native callback can fire before native code is
     * ready.
     */
    public void initNativeEnv() {
        nativeInit();
        mBNativeInited = true;
    }


    private native void nativeInit();

    private native void nativeFinalize();

    private UnityMessageListener unityMessageListener;

    public UnityMessageListener getUnityMessageListener() {

        return unityMessageListener;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    private String gameObjName;

    public String getGameObjName() {
        return gameObjName;
    }

    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    private UnityIAPListener unityIAPListener;

    @Override
    public void OnPurchaseSuccess(String productID) {
        if (unityMessageListener != null) {
            JSONObject purchaseJson = null;
            try {
                purchaseJson = new JSONObject();
                purchaseJson.put("product_id", productID);
                String message = purchaseJson.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnPurchaseSuccess", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnPurchaseFailed(String productID, int responseCode) {
        if (unityMessageListener != null) {
            JSONObject purchaseJson = null;
            try {
                purchaseJson = new JSONObject();
                purchaseJson.put("product_id", productID);
                purchaseJson.put("response_index", responseCode);
                String message = purchaseJson.toString();
                Log.d(TAG, message);
                unityMessageListener.sendMessage(getGameObjName(), "OnPurchaseFailed", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnPurchaseBegin() {
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnProductRequestBegin", "");
        }
    }

    @Override
    public void OnPurchaseEnd() {
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnProductRequestEnd", "");
        }
    }

    @Override
    public void OnQuerySuccess(List<String> consumedProducts) {
        if (unityMessageListener != null) {
            if (consumedProducts != null && !consumedProducts.isEmpty()) {
                JSONObject purchaseJson = null;
                try {
                    purchaseJson = new JSONObject();
                    purchaseJson.put("product_ids", new JSONArray(consumedProducts));
                    String message = purchaseJson.toString();
                    unityMessageListener.sendMessage(getGameObjName(), "OnQuerySuccess", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void OnRestoreFailed(String message) {
        if (unityMessageListener != null) {
            JSONObject purchaseJson = null;
            try {
                purchaseJson = new JSONObject();
                purchaseJson.put("product_id", message);
                String messageStr = purchaseJson.toString();

                unityMessageListener.sendMessage(getGameObjName(), "OnRestoreFailed", messageStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnRestoreSuccess(String productId) {
        if (unityMessageListener != null) {
            JSONObject purchaseJson = null;
            try {
                purchaseJson = new JSONObject();
                purchaseJson.put("product_id", productId);
                String message = purchaseJson.toString();

                unityMessageListener.sendMessage(getGameObjName(), "OnRestoreSuccess", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnNoRestore(String nouse) {
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnNoRestore", "");
        }
    }

    @Override
    public void OnRestoreQuerrySuccess(List<String> querriedProductIds) {
        if (unityMessageListener != null) {
            if (querriedProductIds!=null&&!querriedProductIds.isEmpty()) {
                JSONObject purchaseJson = null;
                try {
                    purchaseJson = new JSONObject();
                    purchaseJson.put("product_ids", new JSONArray(querriedProductIds));
                    String message = purchaseJson.toString();
                    unityMessageListener.sendMessage(getGameObjName(), "OnRestoreQuerySuccess", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setUnityIAPListener(UnityIAPListener listener) {
        this.unityIAPListener = listener;
    }

    public AndroidIAPListener getAndroidIapListener() {
        return androidIapListener;
    }

    public void setAndroidIapListener(AndroidIAPListener androidIapListener) {
        this.androidIapListener = androidIapListener;
    }
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
