/*
 * Immutable pair of a billing response code and the purchase list that came with it. isSuccess
 * compares the code with BillingResponseCode.OK.
 */
package com.common.android.iap.billing.beans;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * A billing response code with the purchases it came with, posted through the LiveData of
 * BillingClientLifecycle.
 */
public class ObserveData {
    private final int responseCode;
    /**
     * The constructor stores the list as given without checking it, so it may be null or empty.
     */
    private final List<Purchase> purchaseList;

    public ObserveData(int responseCode, List<Purchase> purchaseList) {
        this.responseCode = responseCode;
        this.purchaseList = purchaseList;
    }

    public boolean isSuccess() {
        return responseCode == BillingResponseCode.OK;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public List<Purchase> getPurchaseList() {
        return purchaseList;
    }
}
