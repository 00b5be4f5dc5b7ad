/*
 * Launcher Activity: after the base class's onCreate it configures the SDK singleton and starts
 * its start-up work with itself as host. The tests build this Activity to get a configured SDK.
 */
package com.zalranex.rainbow_icecream;

import android.os.Bundle;

import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.utils.BaseActivity;
import com.common.android.utils.MkSDK;
import com.common.android.utils.PlatformCode;

/**
 * The launcher: builds the SDK (native platform 1, Google Play store code 32, player data sync on)
 * and starts its pre-processing (privacy, network check, remote config, sign-in and data sync, ads).
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new MkSDK.Builder(this)
                .appPlatform(AppPlateform.ANDROID)
                .appStoreCode(PlatformCode.GOOGLE_PLAY)
                .needDataSync(true)
                .setApplication(getApplication())
                .build();
        // Runs after build() so that the instance getInstance() returns is the one configured just
        // above.
        MkSDK.getInstance().preProcess(this);
    }
}
