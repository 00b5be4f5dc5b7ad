/*
 * Callback that names the user whose data a manual restore brought in.
 */
package com.common.android.datasync;

/**
 * Told when a manual restore has replaced the local data with the server copy of a user.
 */
public interface ManualRestoreListener {
    void onManualRestoreCompleted(String userid);
}
