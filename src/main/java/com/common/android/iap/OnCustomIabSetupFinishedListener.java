/*
 * One callback that carries the setup result, to be checked with isSuccess().
 */
package com.common.android.iap;

/**
 * Told once the billing setup has finished, successfully or not.
 */
public interface OnCustomIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
