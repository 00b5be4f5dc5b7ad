/*
 * Callbacks for a subscription query: a result for each prefix, or one generic failure.
 */
package com.common.android.iap;

/**
 * Receives the status of a subscription prefix, or an unknown failure of the query.
 */
public interface SubsQueryListener {
    void onUnkownException();

    void onQuerySuccess(String prefix, String sku, boolean active);
}
