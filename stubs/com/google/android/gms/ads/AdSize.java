/*
 * Stand-in for Google Mobile Ads (play-services-ads), not the real library: play-services-ads is
 * not served here. An ad service stand-in with no network and no creatives: initialisation
 * completes at once; loads complete on the main thread with an ad; show() reports the ad shown,
 * then dismissed (a rewarded ad grants its reward between the two). Only the members the SDK calls.
 */
package com.google.android.gms.ads;

/** A banner size in dp. */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
