/*
 * Gson root object of the SKU config, holding the entry list found under the key skus.
 */
package com.common.android.iap.billing.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKU config, {"skus":[{"id":..,"type":..,"flag":..}]} (asset iap-config.json or the
 * "iap_config" value).
 */
public class Skus {
    @SerializedName("skus")
    private List<Sku> skus;

    /**
     * @return the configured SKUs; empty when the JSON has no "skus"
     */
    public List<Sku> getSkus() {
        // When the key is absent, a new list is made on every call, so adding to it changes
        // nothing that is stored.
        return skus == null ? new ArrayList<Sku>() : skus;
    }
}
