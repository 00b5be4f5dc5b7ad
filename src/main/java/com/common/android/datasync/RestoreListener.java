/*
 * Reports whether a restore brought data in, or why it did not.
 */
package com.common.android.datasync;

public interface RestoreListener {
    void onRestoreSuccess();

    /**
     * @param reason a text, or a JSON payload such as {"errorCode":"5"} from a manual restore
     */
    void onRestoreFailed(String reason);
}
