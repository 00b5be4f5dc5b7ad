/*
 * Feeds an endless icon strip. The item count is Integer.MAX_VALUE and each position wraps onto
 * IconsPath by modulo, so the icons repeat. Each item is as wide as the parent divided by the page
 * size, 8 on tablets and 6 on phones. Icons load from files through Glide with rounded corners,
 * and a click reports the wrapped data index to the listener.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.common.android.R;
import com.common.android.utils.AppUtils;

import java.io.File;

public class IconBannerAdapter extends RecyclerView.Adapter<IconBannerViewHolder> {
    private Context context;
    private IconsReultBean data;

    private OnItemClickListener onItemClickListener = null;

    public IconBannerAdapter(Context context, IconsReultBean data) {
        this.context = context;
        this.data = data;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public int getPageSize() {
        if (AppUtils.isTablet(context)) {
            return 8;
        } else {
            return 6;
        }
    }

    @NonNull
    @Override
    public IconBannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.img_list_item,
                parent, false);
        IconBannerViewHolder viewHolder = new IconBannerViewHolder(itemView);
        int parentWidth = parent.getWidth();
        // Example: a 720-pixel-wide parent on a phone gives 120-pixel items; before layout the
        // parent width is 0 and so is the item width.
        viewHolder.itemView.getLayoutParams().width = parentWidth / getPageSize();
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull IconBannerViewHolder holder, final int position) {
        ImageView imageView = holder.icon;
        if (imageView != null) {
            int realDataPosition = 0;
            if (this.data != null && this.data.IconsPath.size() > 0) {
                // With 3 paths, adapter position 7 shows icon 7 % 3 = 1.
                realDataPosition = position % this.data.IconsPath.size();
            }
            // Without data, or before this icon's path is in, the row stays empty.
            String path = this.data != null ? this.data.IconsPath.get(realDataPosition) : null;
            if (path == null) {
                return;
            }
            Glide
                    .with(context)
                    .load(new File(path))
                    .apply(new RequestOptions().transform(new RoundedCorners(15)))
                    .into(imageView);
            // The wrapped index is copied into a local the anonymous listener can capture.
            int finalRealDataPosition = realDataPosition;
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The listener gets the index into IconsPath, not the adapter position.
                        onItemClickListener.onItemClick(v, finalRealDataPosition);
                    }
                }
            });
        }

    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        // With Integer.MAX_VALUE items the strip never reaches an end while scrolling.
        return Integer.MAX_VALUE;
    }
}
