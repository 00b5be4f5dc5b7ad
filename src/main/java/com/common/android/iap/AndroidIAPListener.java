/*
 * Callback set that a native game implements to learn purchase results, restore outcomes and
 * whether a subscription prefix is currently valid.
 */
package com.common.android.iap;

import java.util.List;

/**
 * Purchase, restore and subscription results for a native Android game (platform 1).
 */
public interface AndroidIAPListener {
    void OnPurchaseSuccess(String productID);

    void OnPurchaseFailed(String productID, int responseCode);

    void OnRestoreFailed(String message);

    void OnRestoreQuerrySuccess(List<String> productIds);

    void OnNoRestore(String nouse);

    void onSubscriptionValid(String skuPrefix);

    void onSubscriptionInvalid(String skuPrefix);
}
