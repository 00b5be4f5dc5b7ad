/*
 * Looks up the Google Play advertising ID on a background thread and publishes it through static
 * getters. initGPAdverstingId starts the worker, which copies the ID into gaid and uuid, notifies
 * the listener set by setListener, then raises the finished flag. getUUID returns null until that
 * flag is set, so initGPAdverstingId must run first.
 */
package com.common.android.analyticscenter.utils;

import android.content.Context;

import com.common.android.utils.TLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AndriodUUIDHelper {
    private static final String TAG = "AndroidUUIDHelper";
    /**
     * Written by the worker thread and read by callers on other threads, hence volatile; gaid and
     * uuid stay null until a lookup finishes, and stay null if it fails.
     */
    private static volatile String gaid;
    private static volatile String uuid;
    private static volatile boolean bFoundIdFinished;
    private static volatile boolean bGPServiceAviable;

    private static AndroidUUIDListener listener;
    public static void initGPAdverstingId(final Context context) {
        bFoundIdFinished = false;

        new Thread() {
                      @Override
                      public void run() {
                          TLog.d(TAG, "--------begin to get gaid");
                          gaid = getGPAdverstingId(context.getApplicationContext());
                          TLog.d(TAG, "--------end to get gaid = " + gaid);


                          uuid = gaid;

                          TLog.d(TAG,"--------final uuid = "+uuid);

                          if (listener != null) {
                              // Runs on the worker thread, not the UI thread, and receives null
                              // when no ID was obtained; bFoundIdFinished is still false while
                              // this call runs.
                              listener.onGetGAIDFinish(uuid);
                          }
                          bFoundIdFinished = true;

                      }
            }.start();


    }

    private static String getGPAdverstingId(Context context) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient
                    .getAdvertisingIdInfo(context);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // getAdvertisingIdInfo blocks, so it is reached only from the worker thread; any of the
        // four caught exceptions leaves idInfo null, which marks Play services unavailable and
        // makes this return null.
        bGPServiceAviable = idInfo != null;
        if (idInfo != null) {
            return idInfo.getId();
        } else
            return null;

    }


    public static String getGaid() {
        return gaid;
    }



    public static String getUUID(){
        if (bFoundIdFinished == true)
            return uuid;
        else {
            TLog.w(TAG,"uuid was generated in a asynchronous thread,you should call initGPAdverstingId(context) first ");
            return null;
        }
    }



    public static boolean isGPServiceAviable(){
        return bGPServiceAviable;
    }


    public static boolean isGotGAIDFinished(){
        return bFoundIdFinished;
    }

    public static void setListener(AndroidUUIDListener listen) {
        listener = listen;
    }
}
