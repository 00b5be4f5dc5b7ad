/*
 * Maps an integer response code to display text through one switch, with no state. Every code,
 * including ones without a case, still yields text and never null.
 */
package com.common.android.iap;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * Readable text for the Play Billing response codes and for 11, the SDK's own failure code.
 */
public class ResponseCode {
    public static String getMessage(int code) {
        switch (code) {
            case BillingResponseCode.SERVICE_TIMEOUT:
                return "Service timeout";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Feature not supported";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "Service disconnected";
            case BillingResponseCode.OK:
                return "OK";
            case BillingResponseCode.USER_CANCELED:
                return "User canceled";
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Service unavailable";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "Billing unavailable";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "Item unavailable";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "Developer error";
            case BillingResponseCode.ERROR:
                return "Error";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "Item already owned";
            case BillingResponseCode.ITEM_NOT_OWNED:
                return "Item not owned";
            // Because a switch rejects duplicate labels, 11 differs from every BillingResponseCode
            // constant listed above.
            case 11:
                return "Billing not available or request refused locally";
            default:
                // For example, 42 gives "Unknown response code: 42".
                return "Unknown response code: " + code;
        }
    }
}
