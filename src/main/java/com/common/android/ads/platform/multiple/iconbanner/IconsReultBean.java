/*
 * Plain holder of local paths, all null until set; IconsPath rejects null keys or values, as any
 * ConcurrentHashMap does.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Local paths of the downloaded icon banner images; IconsPath maps each app index to its icon.
 */
public class IconsReultBean {
    public String buttonImagePath;
    public String defaultAppIconPath;
    public String smallButtonImagePath;
    public ConcurrentHashMap<Integer, String> IconsPath = new ConcurrentHashMap<Integer, String>();
}
