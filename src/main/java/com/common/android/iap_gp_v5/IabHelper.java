package com.common.android.iap_gp_v5;

/**
 * The type of SSCIAPHelper's unused mHelper field; nothing creates or calls it.
 */
public class IabHelper {
}
