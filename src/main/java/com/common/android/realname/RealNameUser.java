/*
 * Carries one user's real-name record as plain properties, with defaults that mark an unset
 * record: uid "-1", age -1, empty names and ID, a zero-filled date and zero activity times. Two
 * derived checks read it: adulthood from the stored age, and verification from whether a real name
 * is present.
 */
package com.common.android.realname;

import android.text.TextUtils;

public class RealNameUser {
    private String uid = "-1";
    private String nickName = "";
    private String realName = "";
    private String ID = "";
    /**
     * Age is a boxed Long, so setAge(null) is accepted, but isAdult would then throw on unboxing.
     */
    private Long age = -1L;
    private Long firstInTime = 0L;
    /**
     * This is a placeholder in year-month-day text form, which UserDatabase.updateUserActiveDate
     * compares as a string.
     */
    private String activeDate = "0000-00-00";
    private Long dailyActiveTime = 0L;
    private Long totalActiveTime = 0L;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public Long getFirstInTime() {
        return firstInTime;
    }

    public void setFirstInTime(Long firstInTime) {
        this.firstInTime = firstInTime;
    }

    public String getActiveDate() {
        return activeDate;
    }

    public void setActiveDate(String activeDate) {
        this.activeDate = activeDate;
    }

    public Long getDailyActiveTime() {
        return dailyActiveTime;
    }

    public void setDailyActiveTime(Long dailyActiveTime) {
        this.dailyActiveTime = dailyActiveTime;
    }

    public Long getTotalActiveTime() {
        return totalActiveTime;
    }

    public void setTotalActiveTime(Long totalActiveTime) {
        this.totalActiveTime = totalActiveTime;
    }

    public Long getAge() {
        return age;
    }

    public void setAge(Long age) {
        this.age = age;
    }

    public boolean isAdult() {
        // The boundary is inclusive, so 18 returns true and 17 returns false; the default of -1
        // counts as not adult.
        return age >= 18;
    }
    public boolean isRealNameVerified() {
        // A null or empty real name means unverified; a whitespace-only name still counts as
        // verified because isEmpty checks only for null or zero length.
        return !TextUtils.isEmpty(getRealName());
    }
}
