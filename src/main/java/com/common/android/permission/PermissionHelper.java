/*
 * Keeps one permission request at a time in a process-wide singleton. requestPermission stores the
 * listener and the permissions, then asks the system only for those not yet granted. The answer
 * comes through notifyPermissionsChange or, after a trip to the settings page, through
 * checkPermissionsGranted. notifyResult clears the stored request and tells the listener and
 * Unity. A new request replaces one still waiting.
 */
package com.common.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.common.android.InternalInterfaceManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Requests runtime permissions for an Activity. The Activity hands back onRequestPermissionsResult
 * (notifyPermissionsChange) and the return from the app's settings page (checkPermissionsGranted).
 */
public class PermissionHelper {
    private static final String TAG = "PermissionHelper";
    public static final int REQ_CODE_PERMISSION = 170;
    public static final int REQ_CODE_SETTINGS = 171;
    private static PermissionHelper instance;

    private Context context;
    private UnityMessageListener unityMessageListener;
    private PermissionListener listener;
    /**
     * Holds the permissions of the waiting request, or null when none is waiting. Both result
     * entry points return at once while it is null.
     */
    private String[] pending;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    public void requestPermission(Activity activity, PermissionListener listener, String... permissions) {
        this.listener = listener;
        this.pending = permissions;
        // The activity becomes the context for the later rationale check and the settings launch,
        // replacing any context set before.
        this.context = activity;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is already granted, the listener is told synchronously with the full
        // requested list. An empty request also lands here and counts as granted.
        if (missing.isEmpty()) {
            notifyResult(true);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQ_CODE_PERMISSION);
        }
    }

    /** onRequestPermissionsResult: a permission refused for good sends the player to the settings. */
    public void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        if (pending == null) {
            return;
        }
        // granted starts true only when results came back. An empty array, as from an interrupted
        // request, counts as denied.
        boolean granted = grantResults.length > 0;
        boolean askAgain = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // askAgain becomes true if any refused permission still allows a rationale. It
                // stays false only when no refused permission can be asked for again.
                askAgain |= context instanceof Activity
                        && ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[i]);
            }
        }
        // For example, camera refused with "don't ask again" gives granted false and askAgain
        // false. The settings page then opens, and the answer waits for checkPermissionsGranted.
        if (!granted && !askAgain && context instanceof Activity) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            try {
                ((Activity) context).startActivityForResult(intent, REQ_CODE_SETTINGS);
                // Returning here keeps the request pending. If the settings page cannot start, the
                // refusal is reported below instead.
                return;
            } catch (Exception e) {
                TLog.e(TAG, "No settings page: " + e.getMessage());
            }
        }
        notifyResult(granted);
    }

    /** The return from the settings page: the pending permissions are checked again. */
    public void checkPermissionsGranted(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to other flows. resultCode and data are not read, because
        // only the current grants decide the result.
        if (requestCode != REQ_CODE_SETTINGS || pending == null) {
            return;
        }
        boolean granted = true;
        // Every requested permission is checked again, not only the ones that were missing, and
        // all of them must be granted.
        for (String permission : pending) {
            granted &= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        notifyResult(granted);
    }

    private void notifyResult(boolean granted) {
        PermissionListener requestListener = listener;
        String[] permissions = pending;
        // Both fields are cleared before calling out, so a listener that starts a new request from
        // its callback is not wiped by this one.
        listener = null;
        pending = null;
        if (requestListener != null) {
            if (granted) {
                requestListener.onPermissionGranted(permissions);
            } else {
                requestListener.onPermissionDenied();
            }
        }
        // Unity hears every result. The list is every requested permission, granted or not,
        // formatted by Arrays.toString, for example [a, b].
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(InternalInterfaceManager.getInstance().getGameObjectName(),
                    granted ? "OnPermissionGranted" : "OnPermissionDenied", Arrays.toString(permissions));
        }
    }
}
