/*
 * Plain holder of one blowing reading, with public fields that serialize under their own names.
 */
package com.common.android.beans;

/**
 * A microphone blowing result, sent to Unity as JSON.
 */
public class BlowingBean {
    public String status;
    public int value;
    public String message;

    public BlowingBean(String status, int value, String message) {
        this.status = status;
        this.value = value;
        this.message = message;
    }
}
