/*
 * Keeps a process-wide list of AdmobNativeBean, looked up by unit id. Adding a bean whose id is
 * already present removes the old one first, so the new bean goes to the end of the list. destroy
 * empties the list and drops the singleton, and the next getInstance builds a new, empty one.
 */
package com.common.android.ads.platform.multiple.admobnative;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * AdmobNativeAd管理、桥梁，进行各项数据存取
 */
public class AdmobNativeBridge {

    private static AdmobNativeBridge instance;

    public static AdmobNativeBridge getInstance() {
        if (instance == null) {
            synchronized (AdmobNativeBridge.class) {
                if (instance == null) {
                    instance = new AdmobNativeBridge();
                }
            }
        }
        return instance;
    }

    private ArrayList<AdmobNativeBean> list = new ArrayList<>();

    /**
     * 是否已经存在
     */
    public boolean isExists(String unitId) {
        // A null or empty id never counts as present, so beans without an id are never replaced
        // and can pile up.
        if (TextUtils.isEmpty(unitId)) {
            return false;
        }

        for (AdmobNativeBean bean :
                list) {
            if (unitId.equals(bean.getUnitID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按照ID查找唯一实例
     */
    private AdmobNativeBean getByKey(String unitid) {
        for (AdmobNativeBean bean :
                list) {
            if (unitid.equals(bean.getUnitID())) {
                return bean;
            }
        }

        return null;
    }

    /**
     * 根据unitID进行添加 和复写
     */
    public void addNativeBean(AdmobNativeBean bean) {
        if (bean == null) {
            return;
        }
        // 如果存在，则删除重写
        if (isExists(bean.getUnitID())) {
            // Only the first bean with that id is removed before the new one is appended.
            list.remove(getAdmobNativeBean(bean.getUnitID()));
        }

        list.add(bean);
    }

    public AdmobNativeBean getAdmobNativeBean(String unitId) {
        // unitId must be non-null, since equals is called on it.
        for (AdmobNativeBean bean : list) {
            if (unitId.equals(bean.getUnitID())) {
                return bean;
            }
        }
        return null;
    }


    public void removeNativeBean(String unitId) {
        AdmobNativeBean bean = getAdmobNativeBean(unitId);
        if (bean != null) {
            list.remove(bean);
        }
    }

    public static void destroy() {
        if (instance != null) {
            // The list is cleared as well, so a caller still holding the old instance sees it
            // empty.
            instance.list.clear();
            instance = null;
        }
    }

}
