/*
 * A Robolectric shadow that replaces three FirebaseAnalytics methods with recorders appending one
 * string per call to a static list, which tests read and clear. The test config instruments the
 * Firebase analytics package, so the class's other methods run as written.
 */
package com.common.android.analyticscenter;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of the real FirebaseAnalytics: records what the SDK hands it ("name params" for
 * events, "screen:name", "property:name=value"); the rest of the class runs as is.
 */
@Implements(FirebaseAnalytics.class)
public class FirebaseAnalyticsRecorder {

    /**
     * Static, so every FirebaseAnalytics instance and every test shares it; it is not
     * synchronized, and tests read it after idling the main looper.
     */
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected void logEvent(String name, Bundle params) {
        // A null bundle is written as "{}", and any other as Bundle.toString, e.g.
        // "Bundle[{label=ok}]".
        calls.add(name + " " + (params == null ? "{}" : params.toString()));
    }

    @Implementation
    protected void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        calls.add("screen:" + screenName);
    }

    @Implementation
    protected void setUserProperty(String name, String value) {
        calls.add("property:" + name + "=" + value);
    }
}
