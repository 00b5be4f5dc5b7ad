/*
 * Robolectric tests of the banner path. Each test starts the launcher Activity, which builds the
 * SDK, enables banners in AdsManager and counts load callbacks from BannerAds. After each test
 * MkSDK.destroy clears the singletons for the next one. showBanner preloads, advances the main
 * looper and shows the banner. The tests then check where it sits in the content view, how layout
 * types and XY positions become gravity and margins, and how refresh follows the Activity's pause
 * and resume.
 */
package com.common.android.ads;

import static com.common.android.Await.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.MkSDK;
import com.zalranex.rainbow_icecream.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

/** Banners from AdsManager/BannerAds into the launcher Activity, on the ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {
    private ActivityController<MainActivity> controller;
    /**
     * Counts onAdsLoaded calls. The refresh test reads it as the number of banner loads so far.
     */
    private final AtomicInteger loads = new AtomicInteger();

    @Before
    public void setUp() {
        // setup() runs the Activity to resumed, so MainActivity.onCreate has built the SDK before
        // AdsManager is touched.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AdsManager.getInstance().setup(AdsManager.AD_BANNER, true);
        BannerAds.getInstance().setAdsListener(new AdsListener() {
            public void onAdsLoaded(AdType adType) { loads.incrementAndGet(); }
            public void onAdsFailed(AdType adType, AdsErrorCode errorCode) { }
            public void onAdsExpanded(AdType adType) { }
            public void onAdsCollapsed(AdType adType) { }
            public void onAdsClicked(AdType adType) { }
        });
    }

    @After
    public void tearDown() {
        MkSDK.destroy();
    }

    /**
     * Preload and then 2000 ms of looper time before showAd. The extra 100 ms lets work the show
     * posted run before the view is read.
     */
    private View showBanner() {
        AdsManager.getInstance().preloadAll();
        idle(2000);
        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_BANNER));
        idle(100);
        return BannerAds.getInstance().getAdView();
    }

    @Test
    public void showAdPutsBannerAtBottomCentreAndRemoveTakesItAway() {
        View banner = showBanner();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The banner must be attached directly to the Activity's android.R.id.content view.
        assertSame(content, banner.getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals("phone-banner-1", AdsManager.getInstance().getAdid(AdsManager.AD_BANNER));
        float density = banner.getResources().getDisplayMetrics().density;
        // 320x50 dp turned into pixels and truncated by the cast. At density 1.0 that is 320 and
        // 50, at 2.0 it is 640 and 100.
        assertEquals((int) (320 * density), AdsManager.getInstance().getAdBannerWidth(AdsManager.AD_BANNER));
        assertEquals((int) (50 * density), AdsManager.getInstance().getAdBannerHeight(AdsManager.AD_BANNER));

        // Hidden means GONE, so the banner takes no layout space.
        BannerAds.getInstance().setVisible(false);
        idle(10);
        assertEquals(View.GONE, banner.getVisibility());
        BannerAds.getInstance().setVisible(true);
        idle(10);
        assertEquals(View.VISIBLE, banner.getVisibility());

        AdsManager.getInstance().removeAd(AdsManager.AD_BANNER);
        idle(10);
        // After removeAd the banner view is detached from the content view.
        assertNull(banner.getParent());
    }

    @Test
    public void layoutTypesAndPositionsMoveTheBanner() {
        View banner = showBanner();
        // Each row pairs a BannerAds layout constant with the Gravity it must set on the banner's
        // FrameLayout params.
        int[][] gravities = {
                {BannerAds.LAYOUT_TYPE.kLayoutTopLeft, Gravity.TOP | Gravity.LEFT},
                {BannerAds.LAYOUT_TYPE.kLayoutTopCenter, Gravity.TOP | Gravity.CENTER_HORIZONTAL},
                {BannerAds.LAYOUT_TYPE.kLayoutTopRight, Gravity.TOP | Gravity.RIGHT},
                {BannerAds.LAYOUT_TYPE.kLayoutCenterLeft, Gravity.CENTER_VERTICAL | Gravity.LEFT},
                {BannerAds.LAYOUT_TYPE.kLayoutCenter, Gravity.CENTER},
                {BannerAds.LAYOUT_TYPE.kLayoutCenterRight, Gravity.CENTER_VERTICAL | Gravity.RIGHT},
                {BannerAds.LAYOUT_TYPE.kLayoutBottomLeft, Gravity.BOTTOM | Gravity.LEFT},
                {BannerAds.LAYOUT_TYPE.kLayoutBottomCenter, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL},
                {BannerAds.LAYOUT_TYPE.kLayoutBottomRight, Gravity.BOTTOM | Gravity.RIGHT},
        };
        for (int[] g : gravities) {
            AdsManager.getInstance().setBannerPosition(AdsManager.AD_BANNER, g[0]);
            // Checked without idling, so setBannerPosition must update the params at once on the
            // calling thread.
            assertEquals(g[1], ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        }

        // Was a NullPointerException: the facade built by getInstance() has no context.
        int screenHeight = controller.get().getResources().getDisplayMetrics().heightPixels;
        // Y counts from the top of the screen, so y = screenHeight - 100 becomes a bottom margin
        // of 100. x = 30 is expected as a left margin of -30.
        AdsManager.getInstance().setBannerPositionXY(30, screenHeight - 100);
        idle(10);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(100, lp.bottomMargin);
        assertEquals(-30, lp.leftMargin);
        // Moving only Y gives a bottom margin of screenHeight - (screenHeight - 40) = 40.
        AdsManager.getInstance().setBannerPositionY(screenHeight - 40);
        idle(10);
        assertEquals(40, ((FrameLayout.LayoutParams) banner.getLayoutParams()).bottomMargin);
    }

    @Test
    public void bannerRefreshesWhileResumedAndStopsWhilePaused() throws Exception {
        // A 500 ms refresh interval. showBanner itself already brings the count to two loads.
        AdsManager.getInstance().setRefreshInterval(AdsManager.AD_BANNER, 500);
        showBanner();
        assertEquals(2, loads.get());

        // Waits wall-clock time and then drains the main looper, as Await does for work done off
        // the main thread.
        Thread.sleep(1000);
        idle(10);
        // One second of real time is expected to add exactly one load, not two.
        assertEquals(3, loads.get());

        // Pausing cancels the pending refresh (it used to fire anyway: the timer's future was lost).
        controller.pause();
        Thread.sleep(1000);
        idle(10);
        assertEquals(3, loads.get());

        // After resume the refresh runs again, one more load within the second.
        controller.resume();
        Thread.sleep(1000);
        idle(10);
        assertEquals(4, loads.get());
    }
}
