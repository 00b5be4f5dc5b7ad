/*
 * Holds the resource ids that a native ad layout uses for each element; a caller sets only the
 * ones its layout contains.
 */
package com.common.android.ads;

/**
 * The view ids of a native ad layout that NativeViewHolder looks up. -1 means the layout has no
 * such view.
 */
public class NativeViewBinder {
    public int titleId = -1;
    public int textId = -1;
    public int callToActionId = -1;
    public int mainImageId = -1;
    public int mediaLayoutId = -1;
    public int iconImageId = -1;
    public int privacyInformationIconImageId = -1;
}
