/*
 * Wraps the setup response code and message. isSuccess() is true only for BillingResponseCode.OK,
 * so every other code counts as failure.
 */
package com.common.android.iap;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * The outcome of the billing setup: a Play Billing response code and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == BillingResponseCode.OK;
    }
}
