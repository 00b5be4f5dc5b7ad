package com.common.android.iap;

/**
 * Purchase callback type; SSCIAPHelper takes and keeps it and calls nothing on it.
 */
public interface OnIabPurchaseFinishedListener {
}
