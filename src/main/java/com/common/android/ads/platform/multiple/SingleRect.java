package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.widget.RelativeLayout;

@SuppressWarnings({"unused", "rawtypes"})
public class SingleRect extends RelativeLayout {

    protected SingleRect(Context ctx) {
        // Keeps the application context instead of the one passed in, so the view holds no
        // Activity.
        super(ctx.getApplicationContext());
    }
}
