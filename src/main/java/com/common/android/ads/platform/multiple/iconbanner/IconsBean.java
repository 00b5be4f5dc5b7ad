/*
 * Holds the parsed icon-banner config: one button image string and a list of apps.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import com.common.android.moregame.AppsBean;

import java.util.List;

/**
 * Gson form of the "custom_icon_banner" config: the button image and the promoted apps.
 */
public class IconsBean {
    public String btn_img;
    public List<AppsBean> apps;
}
