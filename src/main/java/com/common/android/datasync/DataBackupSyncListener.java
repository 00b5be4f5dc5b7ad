/*
 * Single callback that marks the end of one sync pass.
 */
package com.common.android.datasync;

/**
 * Told when a data sync has finished, whether or not server data replaced the local copy.
 */
public interface DataBackupSyncListener {
    void onSyncFinished();
}
