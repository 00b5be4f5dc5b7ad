/*
 * Mutable bean with a getter and setter for each field. isValid is text, so callers compare
 * strings rather than read a boolean.
 */
package com.common.android.iap;

/**
 * The status of one subscription prefix: the purchased sku id and whether it is valid ("1" or "0").
 */
public class SubscriptionItem {
    private String id;
    private String isValid;
    private String preFix;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsValid() {
        return isValid;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
    }

    public String getPreFix() {
        return preFix;
    }

    public void setPreFix(String preFix) {
        this.preFix = preFix;
    }
}
