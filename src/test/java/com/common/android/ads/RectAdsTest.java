/*
 * Robolectric tests of rect ads placed into a vertical LinearLayout inside the launcher Activity's
 * content view. setUp builds the SDK through the Activity, enables rects and starts preloading.
 * The first test idles so rects are ready before showAdIn. The second calls showAdIn first and
 * expects the rects to arrive once loading completes. Both check that remove and handleRecycle
 * take the views back out.
 */
package com.common.android.ads;

import static com.common.android.Await.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.platform.multiple.SingleRect;
import com.common.android.utils.MkSDK;
import com.zalranex.rainbow_icecream.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Rect ads from RectAds into a parent view of the launcher Activity, on the ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RectAdsTest {
    private MainActivity activity;
    private LinearLayout parent;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Vertical, so the rects stack and the gap shows as a top margin.
        parent = new LinearLayout(activity);
        parent.setOrientation(LinearLayout.VERTICAL);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(parent);
        AdsManager.getInstance().setup(AdsManager.AD_RECT, true);
        AdsManager.getInstance().preloadAll();
    }

    @After
    public void tearDown() {
        MkSDK.destroy();
    }

    @Test
    public void showAdInPutsRectsIntoParentAndRemoveTakesThemAway() {
        idle(100);
        RectAds rects = RectAds.getInstance();
        assertTrue(rects.isLoad());
        // Asks for two rects with a 12-pixel gap between them.
        rects.showAdIn(2, 12, parent);
        assertEquals(2, parent.getChildCount());
        assertTrue(parent.getChildAt(0) instanceof SingleRect);
        // The gap goes on rects after the first: the second child gets topMargin 12.
        assertEquals(12, ((ViewGroup.MarginLayoutParams) parent.getChildAt(1).getLayoutParams()).topMargin);
        assertEquals(2, rects.getAdViews(2).size());
        // At most the count asked for, in a list of its own.
        assertEquals(1, rects.getAdViews(1).size());
        rects.getAdViews(2).clear();
        assertEquals(2, rects.getAdViews(2).size());

        rects.remove();
        assertEquals(0, parent.getChildCount());
        // After remove, getNextView still hands out a rect view.
        View next = rects.getNextView();
        assertTrue(next instanceof SingleRect);
    }

    @Test
    public void rectsLoadedLaterFillTheParentAndRecycledOnesComeBack() {
        RectAds rects = RectAds.getInstance();
        rects.showAdIn(2, 0, parent);
        // Nothing is added while rects are still loading. The 100 ms idle lets loading finish and
        // fill the parent with the two asked for.
        assertEquals(0, parent.getChildCount());
        idle(100);
        assertEquals(2, parent.getChildCount());

        rects.remove();
        FrameLayout item = new FrameLayout(activity);
        // A ViewHolder around the item view, so handleRecycle can find the rects shown in it.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(item) { };
        rects.showAdIn(2, 0, item);
        assertEquals(2, item.getChildCount());
        rects.handleRecycle(holder);
        // handleRecycle empties the holder's item view, after which a rect can be shown in the
        // parent again.
        assertEquals(0, item.getChildCount());
        rects.showAdIn(1, 0, parent);
        assertEquals(1, parent.getChildCount());
    }
}
