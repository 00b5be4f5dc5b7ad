/*
 * Mutable holder of image file paths. Both maps are ConcurrentHashMap, so entries can be put and
 * read from different threads without extra locking, and neither map accepts null keys or values.
 */
package com.common.android.moregame;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Local paths of the more-games images. IconsPath is keyed by position in the full apps list,
 * DownloadedIconsPath by position in the filtered list.
 */
public class MoreGamesReultBean {
    public String buttonImagePath;
    public String defaultAppIconPath;
    public String smallButtonImagePath;
    public ConcurrentHashMap<Integer, String> IconsPath = new ConcurrentHashMap<Integer, String>();
    public ConcurrentHashMap<Integer, String> DownloadedIconsPath = new ConcurrentHashMap<Integer, String>();
}
