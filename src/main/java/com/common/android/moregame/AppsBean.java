/*
 * Plain bean with public mutable fields and no behaviour.
 */
package com.common.android.moregame;

/**
 * One promoted app of a more-games or icon-banner config: its icon URL (or local path), its name
 * for events and referrers, and its store id.
 */
public class AppsBean {
    public String icon;
    public String icon_name;
    public String bundle_id;
}
