/*
 * Gson-mapped entry of the SKU config. Its three fields are filled from the JSON keys id, type and
 * flag and are read only through getters.
 */
package com.common.android.iap.billing.beans;

import com.android.billingclient.api.BillingClient;
import com.google.gson.annotations.SerializedName;

/**
 * One configured SKU: its product id, its type ("subs" for a subscription, any other value is an
 * in-app product) and, for in-app products, "consume" when it is consumed after purchase.
 */
public class Sku {
    /**
     * This is the same value as BillingClient.SkuType.SUBS, so a type read from the JSON compares
     * directly with it.
     */
    public static final String TYPE_SUBS = BillingClient.SkuType.SUBS;
    public static final String FLAG_CONSUME = "consume";

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("flag")
    private String flag;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getFlag() {
        return flag;
    }
}
