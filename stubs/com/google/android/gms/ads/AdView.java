/*
 * Stand-in for Google Mobile Ads (play-services-ads), not the real library: play-services-ads is
 * not served here. An ad service stand-in with no network and no creatives: initialisation
 * completes at once; loads complete on the main thread with an ad; show() reports the ad shown,
 * then dismissed (a rewarded ad grants its reward between the two). Only the members the SDK calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A banner view. loadAd() fills it, on the main thread, with a plain coloured view of the ad size
 * (green for a banner, blue for a rectangle) and reports it loaded; a tap on it reports clicked,
 * opened, then closed.
 */
public class AdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The ad unit ID and the request are ignored, and the size defaults to BANNER. The real AdView
     * throws IllegalStateException if loadAd is called before the ad size and ad unit ID are set.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                float density = getResources().getDisplayMetrics().density;
                View creative = new View(getContext());
                creative.setBackgroundColor(adSize.getHeight() > 100 ? Color.rgb(33, 150, 243) : Color.rgb(76, 175, 80));
                creative.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adListener != null) {
                            adListener.onAdClicked();
                            adListener.onAdOpened();
                            adListener.onAdClosed();
                        }
                    }
                });
                removeAllViews();
                addView(creative, new LayoutParams((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density)));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * pause() and resume() do nothing here, whereas the real AdView pauses and resumes its ad
     * processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
