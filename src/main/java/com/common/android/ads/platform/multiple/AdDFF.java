/*
 * Holds two ad request settings: a maximum content rating and a child-directed treatment tag. Gson
 * fills them from the "Max_Ad_Content_Rating" and "Tag_For_Child_Directed_Treatment" keys. Setters
 * store values unchecked, and the getters validate on each read. When a stored value is out of
 * range, a getter logs through TLog and returns a fallback, while the field itself keeps whatever
 * was set.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

import com.common.android.utils.TLog;
import com.google.gson.annotations.SerializedName;

public class AdDFF {

    /**
     * These are the accepted rating strings. getMaxAdContentRating compares the upper-cased stored
     * value against them, so a stored "pg" is returned as "PG".
     */
    public static String MAX_AD_CONTENT_RATING_G = "G";
    public static String MAX_AD_CONTENT_RATING_PG = "PG";
    public static String MAX_AD_CONTENT_RATING_T = "T";
    public static String MAX_AD_CONTENT_RATING_MA = "MA";

    // 0: explicitly set tagForChildDirectedTreatment to false
    public static int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;

    // 1: explicitly set tagForChildDirectedTreatment to true
    public static int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

    /**
     * 广告内容评级上限，可取值："G"、"PG"、"T"、"MA"。
     */
    @SerializedName("Max_Ad_Content_Rating")
    private String maxAdContentRating = MAX_AD_CONTENT_RATING_G;

    /**
     * 儿童定向待遇标记，默认TAG_FOR_CHILD_DIRECTED_TREATMENT 为true。
     */
    @SerializedName("Tag_For_Child_Directed_Treatment")
    private int tagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE;

    /**
     * 返回大写的广告内容评级上限；为空或不是 "G"、"PG"、"T"、"MA" 之一时返回 "G"。
     */
    public String getMaxAdContentRating() {

        if (!TextUtils.isEmpty(maxAdContentRating)) {
            // Each comparison upper-cases first, so the check ignores case: "ma" passes as "MA",
            // while "X" is logged and falls back to "G".
            if (!maxAdContentRating.toUpperCase().equals(MAX_AD_CONTENT_RATING_G) &&
                    !maxAdContentRating.toUpperCase().equals(MAX_AD_CONTENT_RATING_PG) &&
                    !maxAdContentRating.toUpperCase().equals(MAX_AD_CONTENT_RATING_T) &&
                    !maxAdContentRating.toUpperCase().equals(MAX_AD_CONTENT_RATING_MA)) {
                TLog.e("AdDFF", "maxAdContentRating is an illegal value, force to set: " + "MAX_AD_CONTENT_RATING_G");
                return MAX_AD_CONTENT_RATING_G;
            }
            return maxAdContentRating.toUpperCase();
        }

        // Reached for null as well as "", since TextUtils.isEmpty treats both as empty.
        TLog.e("AdDFF", "maxAdContentRating is null, force to set: " + "MAX_AD_CONTENT_RATING_G");
        return MAX_AD_CONTENT_RATING_G;
    }

    public void setMaxAdContentRating(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    /**
     * 返回儿童定向待遇标记；不是 0、1 或 -1 时返回 TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE。
     */
    public int getTagForChildDirectedTreatment() {
        // Works on a local copy, so an illegal stored value is replaced only in the result. The
        // field keeps it and the error is logged again on every call; a stored 7, for example,
        // returns 1 each time.
        int tagForChildDirectedTreatment = this.tagForChildDirectedTreatment;

        // -1 is accepted as "don't care"
        if (tagForChildDirectedTreatment != TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE &&
                tagForChildDirectedTreatment != TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE &&
                tagForChildDirectedTreatment != -1) {
            TLog.e("AdDFF", "tagForChildDirectedTreatment is an illegal value, force to set: " + "TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE");
            tagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE;
        }

        return tagForChildDirectedTreatment;
    }

    public void setTagForChildDirectedTreatment(int tagForChildDirectedTreatment) {
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
    }
}
