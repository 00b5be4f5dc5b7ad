/*
 * Holds an account, a user ID and a package name, all set in the constructor. Only getters read
 * them back, so an instance never changes after it is built.
 */
package com.common.android.datasync;

/**
 * Maps an account (MD5) and an app (MD5 of its package name) to the backup user ID.
 */
public class GPAccount {
    private String account;
    private String userID;
    private String appPkgName;

    public GPAccount(String account, String userID, String appPkgName) {
        this.account = account;
        this.userID = userID;
        this.appPkgName = appPkgName;
    }

    public String getAccount() {
        return account;
    }

    public String getUserID() {
        return userID;
    }

    public String getAppPkgName() {
        return appPkgName;
    }
}
