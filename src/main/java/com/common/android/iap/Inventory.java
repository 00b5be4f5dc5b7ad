/*
 * Collects purchases and SkuDetails in two lists that only grow. getAllPurchases() hands out the
 * list itself, not a copy of it, so changes a caller makes through it show up in this inventory.
 */
package com.common.android.iap;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases and SkuDetails read back from the local purchase cache.
 */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<>();
    private final List<SkuDetails> mSkuDetails = new ArrayList<>();

    public void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public void addSkuDetails(SkuDetails skuDetails) {
        mSkuDetails.add(skuDetails);
    }

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
