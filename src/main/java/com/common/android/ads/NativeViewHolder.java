/*
 * Caches the sub-views of a native ad layout, looked up once from a root view using the ids held
 * by a NativeViewBinder. fromViewBinder fills only the fields whose binder id is non-negative and
 * leaves the rest null. If any lookup finds a view of the wrong type, it logs the problem and
 * returns the shared EMPTY_VIEW_HOLDER, whose fields are all null.
 */
package com.common.android.ads;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.android.utils.TLog;

public class NativeViewHolder {
    public View mainView;

    public TextView titleView;
    public TextView textView;

    public Button callToActionView;

    public ImageView mainImageView;
    public ImageView iconImageView;

    public RelativeLayout mediaLayout;

    public ImageView privacyInformationIconImageView;

    /**
     * Shared fallback in which every field is null, mainView included. Each failed binding returns
     * this same object, so writing to its public fields would affect all of them.
     */
    static final NativeViewHolder EMPTY_VIEW_HOLDER = new NativeViewHolder();

    private NativeViewHolder() {
    }

    public static NativeViewHolder fromViewBinder(final View mainView,
                                                  final NativeViewBinder viewBinder) {
        NativeViewHolder nativeViewHolder = new NativeViewHolder();

        nativeViewHolder.mainView = mainView;

        // findViewById is generic, so each result is cast to its field's type on assignment. A
        // view of the wrong type therefore throws ClassCastException inside this block.
        try {
            // An id of -1 or below means the binder has no such view. A non-negative id that is
            // not in the layout still leaves the field null.
            if (viewBinder.titleId > -1)
                nativeViewHolder.titleView = mainView.findViewById(viewBinder.titleId);
            if (viewBinder.textId > -1)
                nativeViewHolder.textView = mainView.findViewById(viewBinder.textId);

            if (viewBinder.callToActionId > -1)
                nativeViewHolder.callToActionView = mainView.findViewById(viewBinder.callToActionId);

            if (viewBinder.mainImageId > -1)
                nativeViewHolder.mainImageView = mainView.findViewById(viewBinder.mainImageId);

            if (viewBinder.mediaLayoutId > -1)
                nativeViewHolder.mediaLayout = mainView.findViewById(viewBinder.mediaLayoutId);

            if (viewBinder.iconImageId > -1)
                nativeViewHolder.iconImageView = mainView.findViewById(viewBinder.iconImageId);

            if (viewBinder.privacyInformationIconImageId > -1)
                nativeViewHolder.privacyInformationIconImageView = mainView.findViewById(viewBinder.privacyInformationIconImageId);

            return nativeViewHolder;
        } catch (ClassCastException exception) {
            TLog.e("NativeViewHolder", "Could not cast from id in ViewBinder to expected View type");
            return EMPTY_VIEW_HOLDER;
        }
    }
}
