/*
 * Maps more-games JSON through Gson annotations and derives, on first request, a list of the apps
 * with repeated icon values dropped, so only the first app for each icon remains.
 */
package com.common.android.moregame;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MoreGameBean
{
    @SerializedName("btn_img")
    public String btn_img;

    @SerializedName("apps")
    public List<AppsBean> apps = new ArrayList<>();

    private List<AppsBean> filterApps = new ArrayList<>();

    public List<AppsBean> getFilterApps() {
        // The filtered list is built only while it is empty, so later calls return the cached
        // list; an empty apps list is rescanned on every call.
        if (filterApps.size() == 0) {
            for (AppsBean appsBean : apps) {
                if (!checkItemContained(appsBean)) {
                    filterApps.add(appsBean);
                }
            }
        }
        return filterApps;
    }

    private boolean checkItemContained(AppsBean appsBean) {
        boolean isContained = false;
        for (AppsBean filterBean : filterApps) {
            // The loop keeps scanning after a match, so the result is true if any app kept so far
            // has an equal icon.
            if (filterBean.icon.equals(appsBean.icon)) {
                isContained = true;
            }
        }
        return isContained;
    }
}
