/*
 * Callbacks for the Unity side: purchase begin, end and result, the consumed products from a
 * query, and restore outcomes, either per product or as a list.
 */
package com.common.android.iap;

import java.util.List;

/**
 * Purchase and restore results for Unity; SSCIAPHelper implements it by sending Unity messages.
 */
public interface UnityIAPListener {
    void OnPurchaseSuccess(String productID);

    void OnPurchaseFailed(String productID, int responseCode);

    void OnPurchaseBegin();

    void OnPurchaseEnd();

    void OnQuerySuccess(List<String> consumedProducts);

    void OnRestoreFailed(String message);

    void OnRestoreSuccess(String productId);

    void OnNoRestore(String nouse);

    void OnRestoreQuerrySuccess(List<String> querriedProductIds);
}
