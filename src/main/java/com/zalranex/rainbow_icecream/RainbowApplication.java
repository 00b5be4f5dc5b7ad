/*
 * Application that, after the base class's setup, starts Firebase and then the PRDownloader file
 * downloader with the application context, before any Activity is created.
 */
package com.zalranex.rainbow_icecream;

import com.common.android.base.application.BaseApplication;
import com.google.firebase.FirebaseApp;

/**
 * The game's Application: starts Firebase from the google-services string resources.
 */
public class RainbowApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        com.downloader.PRDownloader.initialize(getApplicationContext());
    }
}
