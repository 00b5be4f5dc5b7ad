/*
 * Finds the icon view in an item and sizes it as a square of 80 dp on tablets or 40 dp on phones,
 * converted to pixels for the current display density.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.R;
import com.common.android.utils.AppUtils;

/**
 * ViewHolder
 */
public class IconBannerViewHolder extends RecyclerView.ViewHolder {
    ImageView icon = null;
    int nativeHeight = 0;
    int nativeWidth = 0;

    public IconBannerViewHolder(View view) {
        super(view);

        initIconSize(view.getContext());

        icon = view.findViewById(R.id.icon);

        // The icon's parent in img_list_item must be a LinearLayout, or this cast throws.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();

        params.weight = nativeWidth;
        // The pixel size is written into both the weight and the height.
        params.height = nativeHeight;
    }

    /**
     * 初始化图标Size
     */
    private void initIconSize(Context ctx) {
        if (AppUtils.isTablet(ctx)) {
            // TypedValue scales dp by display density: 40 dp at density 2.0 gives 80 pixels, and
            // the cast drops any fraction.
            nativeWidth = nativeHeight =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                            ctx.getResources().getDisplayMetrics());

        } else {
            nativeWidth = nativeHeight =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                            ctx.getResources().getDisplayMetrics());
        }
    }
}
