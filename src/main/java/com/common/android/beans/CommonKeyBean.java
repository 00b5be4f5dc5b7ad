/*
 * Holds the common_key switches as raw strings and parses the close-button settings only when
 * asked, taking the pad or the phone value according to AppUtils.isTablet.
 */
package com.common.android.beans;

import android.content.Context;

import com.common.android.utils.AppUtils;
import com.google.gson.annotations.SerializedName;

/**
 * The "common_key" remote value: switches for the cross-promotion video ad. Absent values mean
 * "use the default".
 */
public class CommonKeyBean {
    @SerializedName("show_fake_close_btn")
    public String showFakeCloseBtn;
    /** Seconds before the close button shows, may be fractional; "-1" for the default. */
    @SerializedName("video_delay_time")
    public String videoDelayTime;
    @SerializedName("show_count_down_timer")
    public String showCountDownTimer;
    /** Close button size in dp on phones and on tablets. */
    @SerializedName("close_btn_size_phone")
    public String closeBtnSizePhone;
    @SerializedName("close_btn_size_pad")
    public String closeBtnSizePad;
    /** Close button alpha, 0 to 1, on phones and on tablets. */
    @SerializedName("close_btn_alpha_phone")
    public String closeBtnAlphaPhone;
    @SerializedName("close_btn_alpha_pad")
    public String closeBtnAlphaPad;

    /** The size in dp for this device type; -1 when not set or unparsable. */
    public int getAdCloseBtnSize(Context context) {
        try {
            // A null field fails on trim() and also lands in the catch. For example, a phone value
            // of " 40 " gives 40, while "40.5" or null gives -1.
            return Integer.parseInt((AppUtils.isTablet(context) ? closeBtnSizePad : closeBtnSizePhone).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** The alpha for this device type; -1 when not set or unparsable. */
    public float getAdCloseBtnAlpha(Context context) {
        try {
            // "0.5" parses to 0.5 and "1" to 1.0. Because -1 lies outside 0 to 1, callers can tell
            // the fallback from a real alpha.
            return Float.parseFloat((AppUtils.isTablet(context) ? closeBtnAlphaPad : closeBtnAlphaPhone).trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
