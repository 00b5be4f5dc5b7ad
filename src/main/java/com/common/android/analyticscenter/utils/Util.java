/*
 * Delegates meta-data lookup to AppUtils and adds no logic of its own.
 */
package com.common.android.analyticscenter.utils;

import android.content.Context;

import com.common.android.utils.AppUtils;

public class Util {

    /**
     * The application meta-data value under key; null when missing.
     */
    public static String getMetaData(Context context, String key) {
        return AppUtils.getMetaData(context, key);
    }
}
