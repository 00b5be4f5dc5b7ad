/*
 * Callback interface whose one method receives the gaid string when the lookup finishes.
 */
package com.common.android.analyticscenter.utils;

public interface AndroidUUIDListener {
    void onGetGAIDFinish(String gaid);
}
