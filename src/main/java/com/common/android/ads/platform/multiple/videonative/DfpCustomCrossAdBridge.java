/*
 * Process-wide registry of DfpCustomCrossBean objects kept in a list and found by unique ID with a
 * linear scan. Adding a bean first removes any bean with the same ID, so beans added through
 * addNativeBean are unique by ID. destroy empties the list and drops the singleton, so the next
 * getInstance returns a new, empty registry.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.text.TextUtils;

import java.util.ArrayList;

public class DfpCustomCrossAdBridge {

    private static DfpCustomCrossAdBridge instance;
    /**
     * Kept in insertion order.
     */
    private ArrayList<DfpCustomCrossBean> list = new ArrayList<>();

    public static DfpCustomCrossAdBridge getInstance() {
        if (instance == null) {
            synchronized (DfpCustomCrossAdBridge.class) {
                if (instance == null) {
                    instance = new DfpCustomCrossAdBridge();
                }
            }
        }
        return instance;
    }

    public boolean isExists(String uniqueID) {
        if (TextUtils.isEmpty(uniqueID)) {
            return false;
        }

        for (DfpCustomCrossBean customTemplate : list) {
            if (uniqueID.equals(customTemplate.getUniqueID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces instead of duplicating: the old bean with this ID is removed and the new one is
     * appended at the end.
     */
    public void addNativeBean(DfpCustomCrossBean customTemplateBean) {
        if (customTemplateBean == null) {
            return;
        }

        if (isExists(customTemplateBean.getUniqueID())) {
            removeNativeBean(customTemplateBean.getUniqueID());
        }
        list.add(customTemplateBean);
    }

    /**
     * Expects a non-null uniqueID, since it calls equals on the argument directly, unlike
     * isExists.
     */
    public DfpCustomCrossBean getNativeBean(String uniqueID) {
        for (DfpCustomCrossBean customTemplate : list) {
            if (uniqueID.equals(customTemplate.getUniqueID())) {
                return customTemplate;
            }
        }
        return null;
    }

    /**
     * Removes only the first bean with a matching ID, which is the only one when beans were added
     * through addNativeBean.
     */
    public void removeNativeBean(String uniqueID) {
        DfpCustomCrossBean templateBean = getNativeBean(uniqueID);
        if (templateBean != null) {
            list.remove(templateBean);
        }
    }

    public static void destroy() {
        if (instance != null) {
            instance.list.clear();
            instance = null;
        }
    }

}
