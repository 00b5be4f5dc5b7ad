/*
 * Static entry points for native code. setup binds the native side. requestPermissions runs a
 * PermissionHelper request on the top activity, with a listener that forwards the outcome to the
 * two native callbacks.
 */
package com.common.android.permission;

import android.app.Activity;

import com.common.android.utils.CustomActivityManager;

/**
 * The cocos bridge of PermissionHelper: native code asks for permissions and hears the result.
 */
public class PermissionJNI {

    public static void setup() {
        // A missing native library is ignored, as in the ads Jni classes.
        try {
            // UnsatisfiedLinkError is an Error, not an Exception, so this explicit catch is what
            // keeps a missing library from ending the call. Nothing is logged.
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public static void requestPermissions(String[] permissions) {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        // With no activity on top, no dialog can be shown, so the request is answered as denied at
        // once.
        if (activity == null) {
            nativeOnPermissionDenied();
            return;
        }
        PermissionHelper.getInstance().requestPermission(activity, new PermissionListener() {
            @Override
            public void onPermissionGranted(String... granted) {
                nativeOnPermissionGranted(granted);
            }

            @Override
            public void onPermissionDenied() {
                nativeOnPermissionDenied();
            }
        }, permissions);
    }

    private static native void nativeInit();

    private static native void nativeOnPermissionGranted(String[] permissions);

    private static native void nativeOnPermissionDenied();
}
