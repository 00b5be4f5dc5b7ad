/*
 * Single-method interface that takes three strings: game object, method name, then message.
 */
package com.common.android.analyticscenter.listener;

/**
 * Sends a message to a Unity game object's method.
 */
public interface UnityMessageListener {
    void sendMessage(String gameObject, String method, String msg);
}
