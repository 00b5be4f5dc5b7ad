/*
 * Data holder with a no-arg constructor that lets Gson build it. The timestamp is a boxed Long, so
 * a document without one reads as null rather than 0.
 */
package com.common.android.datasync;

/**
 * A user's backup as stored on the server: the profile text and the time it was written.
 */
public class UserProfile {
    private String profile;
    private Long timestamp;

    public UserProfile() {
    }

    public UserProfile(String profile, Long timestamp) {
        this.profile = profile;
        this.timestamp = timestamp;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
