/*
 * The two outcomes of a permission request. The granted callback receives the requested permission
 * names.
 */
package com.common.android.permission;

/**
 * Result of a PermissionHelper request.
 */
public interface PermissionListener {
    void onPermissionGranted(String... permissions);

    void onPermissionDenied();
}
