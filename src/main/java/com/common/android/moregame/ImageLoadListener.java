/*
 * Callbacks for one image download. The tag and index let a single listener tell many downloads
 * apart.
 */
package com.common.android.moregame;

import java.io.File;

/**
 * Result of one image download: the tag and index the caller gave, and the saved file.
 */
public interface ImageLoadListener {
    void onSuccess(String tag, int index, File file);

    void onFail(Exception ex);
}
