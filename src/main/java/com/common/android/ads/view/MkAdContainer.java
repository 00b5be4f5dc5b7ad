/*
 * A FrameLayout with one extra flag that callers set and read; the flag changes nothing in the
 * view's own drawing or layout.
 */
package com.common.android.ads.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view a banner is shown in. BaseBanner.reset adds it to the Activity's content while it is
 * visible and not marked removed.
 */
public class MkAdContainer extends FrameLayout {

    /**
     * Starts false; only setRemoved changes it.
     */
    private boolean bRemoved = false;

    public MkAdContainer(Context context) {
        super(context);
    }

    public boolean isRemoved() {
        return bRemoved;
    }

    public void setRemoved(boolean removed) {
        this.bRemoved = removed;
    }
}
