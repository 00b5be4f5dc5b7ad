/*
 * Singleton that follows the app's activities through lifecycle callbacks, which Android delivers
 * on the main thread. It keeps a creation-ordered list of weak activity references to find the
 * main activity, plus the top activity and the last paused one. A started-activity counter tells
 * foreground from background. It also holds the ignore-resume flag that AppUtils.openAppStore
 * raises for resume handling to read. Nothing is tracked until setApplication registers the
 * callbacks.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the app's activities through the Application's lifecycle callbacks, registered in
 * setApplication. An activity created before that (the launcher, which builds the SDK in its
 * onCreate) is picked up when it starts or resumes.
 */
public class CustomActivityManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Created lazily. destroy clears it, so the next getInstance builds a fresh manager with no
     * Application and no records.
     */
    private static CustomActivityManager instance;

    private Application mApplication;
    /** Live activities, oldest first; the first is the main (launcher) activity. */
    private final List<WeakReference<Activity>> mActivities = new ArrayList<>();
    /**
     * Set on every create and resume, so it holds the most recently created or resumed activity.
     * onActivityDestroyed moves it back when that activity goes.
     */
    private WeakReference<Activity> mTopActivity;
    /**
     * Overwritten on each pause and read by resumeFromInAppActivity. It is cleared by clearRecord
     * or when that activity is destroyed.
     */
    private WeakReference<Activity> mLastPausedActivity;
    /**
     * Starts minus stops. With A started (1), then B started (2), then A stopped (1), the app is
     * still in the foreground.
     */
    private int mStartedCount = 0;
    /**
     * Only stored here. AppUtils.openAppStore sets it to true, and it changes again only through
     * setWillIgnoreResumeFlag.
     */
    private boolean mWillIgnoreResume = false;

    public static synchronized CustomActivityManager getInstance() {
        if (instance == null) {
            instance = new CustomActivityManager();
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null && instance.mApplication != null) {
            // Unregistering stops the old instance from receiving callbacks after it is dropped.
            instance.mApplication.unregisterActivityLifecycleCallbacks(instance);
        }
        instance = null;
    }

    public void setApplication(Application application) {
        // Registering the same application twice would deliver every callback twice and
        // double-count mStartedCount.
        if (application == null || application == mApplication) {
            return;
        }
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
        }
        mApplication = application;
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public Application getApplication() {
        return mApplication;
    }

    public Context getApplicationContext() {
        return mApplication != null ? mApplication.getApplicationContext() : null;
    }

    public Activity getTopActivity() {
        return mTopActivity != null ? mTopActivity.get() : null;
    }

    public synchronized Activity getMainActivity() {
        // Returns the oldest entry that has not been collected. If the launcher is gone, the next
        // oldest survivor is treated as main.
        for (WeakReference<Activity> ref : mActivities) {
            Activity activity = ref.get();
            if (activity != null) {
                return activity;
            }
        }
        return null;
    }

    /**
     * No activity of the app is started.
     */
    public boolean isAppBackground() {
        return mStartedCount <= 0;
    }

    /**
     * True when the activity resumes because another activity of the app went away (not because
     * the app came back to the foreground).
     */
    public boolean resumeFromInAppActivity(Activity activity) {
        Activity lastPaused = mLastPausedActivity != null ? mLastPausedActivity.get() : null;
        // If A pauses and B resumes, the last paused is A, not B, so the result is true. If A goes
        // to the background and comes back, A paused last and resumes itself, so the result is
        // false.
        return lastPaused != null && lastPaused != activity;
    }

    public void clearRecord() {
        mLastPausedActivity = null;
    }

    public boolean isIgnoreResume() {
        return mWillIgnoreResume;
    }

    public void setWillIgnoreResumeFlag(boolean ignore) {
        mWillIgnoreResume = ignore;
    }

    /**
     * Matches by identity, so the create, start and resume callbacks for one activity add it only
     * once and creation order is kept.
     */
    private synchronized void track(Activity activity) {
        for (WeakReference<Activity> ref : mActivities) {
            if (ref.get() == activity) {
                return;
            }
        }
        mActivities.add(new WeakReference<>(activity));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        track(activity);
        mTopActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        track(activity);
        mStartedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        track(activity);
        mTopActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mLastPausedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count at zero or above when a stop arrives for an activity whose
        // start was never counted.
        if (mStartedCount > 0) {
            mStartedCount--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        // The same pass also prunes references whose activity was already collected.
        Iterator<WeakReference<Activity>> it = mActivities.iterator();
        while (it.hasNext()) {
            Activity tracked = it.next().get();
            if (tracked == null || tracked == activity) {
                it.remove();
            }
        }
        if (getTopActivity() == activity) {
            // After the removal, the newest surviving tracked activity becomes top, or null when
            // none is left.
            Activity last = null;
            for (WeakReference<Activity> ref : mActivities) {
                if (ref.get() != null) last = ref.get();
            }
            mTopActivity = last != null ? new WeakReference<>(last) : null;
        }
        // Dropping the record means a later resume is not compared against a destroyed activity,
        // so it reads as not in-app.
        if (mLastPausedActivity != null && mLastPausedActivity.get() == activity) {
            mLastPausedActivity = null;
        }
    }
}
