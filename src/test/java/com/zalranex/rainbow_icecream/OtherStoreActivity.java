/*
 * Builds MkSDK for Android with store code 1 and the application after super.onCreate, then runs
 * preProcess on this activity. AppStartTest launches it to reach the consent dialog.
 */
package com.zalranex.rainbow_icecream;

import android.os.Bundle;

import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.utils.BaseActivity;
import com.common.android.utils.MkSDK;

/** The launcher of the same game built for another store (code 1): the consent path. */
public class OtherStoreActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new MkSDK.Builder(this).appPlatform(AppPlateform.ANDROID).appStoreCode(1).setApplication(getApplication()).build();
        MkSDK.getInstance().preProcess(this);
    }
}
