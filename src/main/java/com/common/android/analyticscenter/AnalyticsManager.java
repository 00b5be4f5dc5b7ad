/*
 * Thin facade that forwards session, event, screen, debug and user-property calls to the shared
 * AnalyticsCenter instance. Where a session needs a context, it takes the application context from
 * CustomActivityManager. It keeps its own lazily created singleton and a stored game object name,
 * and destroy() tears down both singletons.
 */
package com.common.android.analyticscenter;

import android.content.Context;
import android.os.Bundle;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.HashMap;
import java.util.Set;

public class AnalyticsManager {
	private static final String TAG = "AnalyticsManager";
	private static AnalyticsManager instance;
	private String gameObjName;

	/**
	 * The context argument is not used by the constructor; this returns the same shared instance
	 * as getInstance().
	 */
	@Deprecated
	public static AnalyticsManager getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsManager(context);
		}
		return instance;
	}

	/**
	 * use `getInstance()` instead
	 */
	@Deprecated
	private AnalyticsManager(Context context) {

	}

	private AnalyticsManager(){}

	/**
	 * Creates the instance under the class lock, with a second null check so two racing callers do
	 * not both construct one.
	 */
	public static AnalyticsManager getInstance() {
		if (instance == null) {
			synchronized (AnalyticsManager.class) {
				if (instance == null) {
					instance = new AnalyticsManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Starts nothing while CustomActivityManager has no application context, so call it once that
	 * context is available.
	 */
	public void startSession(int analytics_type) {
		Context context = CustomActivityManager.getInstance().getApplicationContext();

		if (AnalyticsCenter.getInstace() != null) {
			if(context != null){
				AnalyticsCenter.getInstace().startSession(context, analytics_type);
			}
		}
	}

	public void startAllSessions(){
		Context context = CustomActivityManager.getInstance().getApplicationContext();

		if (AnalyticsCenter.getInstace() != null) {
			if(context != null){
				AnalyticsCenter.getInstace().startAllSession(context);
			}
		}
	}

	public void endSession() {
		if (AnalyticsCenter.getInstace() != null) {
			AnalyticsCenter.getInstace().endSession();
		}
	}

	/**
	 * Forwards to the two-argument overload, which sends it as a user event.
	 */
	public void sendEvent(String eventName, String label) {
		if (AnalyticsCenter.getInstace() != null) {
			AnalyticsCenter.getInstace().sendEvent(eventName, label);
		}
	}

	/**
	 * Forwards unchanged, so AnalyticsCenter's category filter and "category_name" prefixing
	 * apply.
	 */
	public void sendEvent(String category, String eventName, String label,
							long value) {
		if (AnalyticsCenter.getInstace() != null) {
			AnalyticsCenter.getInstace().sendEvent(category, eventName, label,
					value);
		}
	}

	public void sendScreenEvent(String screenName) {
		if (AnalyticsCenter.getInstace() != null) {
			AnalyticsCenter.getInstace().sendScreenEvent(screenName);
		}

	}

	/**
	 * Copies each pair into a Bundle as strings and sends it through sendEvent2Firebase, so the
	 * name gets no category prefix and skips the category filter. A null map sends nothing, and an
	 * empty map sends the event with an empty Bundle.
	 */
	public void sendEventByMap(String eventName, HashMap<String,String> params) {
		if(params != null){
			Bundle bundle = new Bundle();
			if(!params.isEmpty()){
				Set<String> keys = params.keySet();
				for(String key : keys){
					TLog.d(TAG, "sendEventByMap:key = " + key + ",value = " + params.get(key));
					bundle.putString(key, params.get(key));
				}
			}

			if (AnalyticsCenter.getInstace() != null) {
				AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, bundle);
			}
		}
	}

	public void setDebugMode(boolean bDebug) {
		if (AnalyticsCenter.getInstace() != null) {
			AnalyticsCenter.getInstace().setDebugMode(bDebug);
		}
	}
	public boolean getDebugMode() {
		if (AnalyticsCenter.getInstace() != null) {
			return AnalyticsCenter.getInstace().getDebugMode();
		}else{
			return true;
		}
	}

	public void setSubAppName(String name){
		if (AnalyticsCenter.getInstace() != null) {
			AnalyticsCenter.getInstace().setSubAppName(name);
		}
	}

	public void setUserProperties(String name, String value){
		if (AnalyticsCenter.getInstace() != null) {
			AnalyticsCenter.getInstace().setUserProperties(name, value);
		}
	}

	public String getGameObjName() {
		return gameObjName;
	}

	public void setGameObjName(String gameObjName) {
		this.gameObjName = gameObjName;
	}
	
	/**
	 * Also destroys the AnalyticsCenter instance, so afterwards startSession must run again before
	 * events reach Firebase.
	 */
	public static void destroy(){
		AnalyticsCenter.destroy();
		instance = null;
	}
}
