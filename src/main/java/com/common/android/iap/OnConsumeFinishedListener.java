package com.common.android.iap;

/**
 * Consume callback type; SSCIAPHelper keeps a field of it and calls nothing on it.
 */
public interface OnConsumeFinishedListener {
}
