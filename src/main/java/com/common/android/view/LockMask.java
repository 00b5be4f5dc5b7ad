/*
 * Singleton that puts one full-screen overlay with a centred spinner on top of an activity's
 * content view. showMask always replaces any current mask. closeMask and destroy take it down.
 */
package com.common.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A mask over the content of an Activity, with a spinner, that takes every touch until closed.
 */
public class LockMask {
    private static LockMask instance;
    private FrameLayout mask;

    public static synchronized LockMask getInstance() {
        if (instance == null) {
            instance = new LockMask();
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            // The view is taken off screen before the instance is dropped, so a later getInstance
            // starts without a mask.
            instance.closeMask();
            instance = null;
        }
    }

    /**
     * @param maskId the id the mask view takes
     * @param alpha  the dimming of the black mask, 0 (clear) to 255
     */
    public void showMask(final Activity activity, final int maskId, final int alpha) {
        // View changes must happen on the UI thread, so the work is posted there whatever thread
        // the caller is on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing the previous mask first keeps at most one on screen, even across
                // activities.
                closeMask();
                mask = new FrameLayout(activity);
                mask.setId(maskId);
                // Alpha 128 gives roughly a half-dark overlay, and 0 gives a clear one that still
                // blocks touches.
                mask.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
                // A clickable view consumes touches, so nothing beneath it reacts.
                mask.setClickable(true);
                mask.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mask, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void closeMask() {
        // The parent check covers a mask that was never attached or has already been removed.
        if (mask != null && mask.getParent() != null) {
            ((ViewGroup) mask.getParent()).removeView(mask);
        }
        mask = null;
    }

}
