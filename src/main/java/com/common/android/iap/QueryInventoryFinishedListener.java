/*
 * One callback with a billing response code and the purchases that the query found.
 */
package com.common.android.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Receives the response code of a purchase query and the purchases found (may be null).
 */
public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(int response, List<Purchase> purchases);
}
