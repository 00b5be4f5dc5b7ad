/*
 * Bridges the MoreGames singleton to native code. setup records the platform and creates one
 * instance, which registers itself as its own listener and forwards each more-game event to a
 * matching native method. Every native call catches UnsatisfiedLinkError, so the Java side keeps
 * running when the native library is absent. getInstance must follow setup; before that it logs a
 * hint and returns null.
 */
package com.common.android.moregame;

import android.content.Context;

import com.common.android.utils.TLog;

public class MoreGamesJni extends  MoreGames implements MoreGameListener{
	
	public static final String EVENT_MOREGAME = "more_game_served";
	private static final String TAG = "MoreGamesJni";
	
	public static void setup(Context context, int plateform) {
		// The platform is overwritten on every call, even when the instance already exists and is
		// not rebuilt.
		mPlatform = plateform;
		if (instance == null) {
			instance = new MoreGamesJni(context);
		}
	}
	
	/**
	 * get the only one instance, 
	 * Note : it called after call setup(Context)
	 */
	public static MoreGamesJni getInstance() {
		if(instance == null)
		    TLog.i(TAG, "more game JNI instance has not initialized, please call MoreGamesJni.setup(context) at first");
		
		return (MoreGamesJni) instance;
	}
	
	private MoreGamesJni(Context context) {
		super(context);
		
		// Registering this object as the listener makes the callbacks below the path by which
		// events reach native code.
		setListener(this);
		try {
			nativeInit();
		} catch (UnsatisfiedLinkError  e) {
		}
	}
	
	/**
	 * Same as the one-argument constructor, but it passes the platform to the superclass
	 * constructor.
	 */
	private MoreGamesJni(Context context, int plateform) {
		super(context, plateform);
		
		setListener(this);
		try {
			nativeInit();
		} catch (UnsatisfiedLinkError  e) {
		}
	}

	@Override
	public void onMoreGameIconDowloaded() {
		try {
			nativeMoreGamesIconDownloaded();
		} catch (UnsatisfiedLinkError  e) {
		}
	}

	@Override
	public void onMoreGameDidAppeared() {
		TLog.d(TAG, "onMoreGameDidAppeared");
		try {
			nativeMoreGamesDidAppeared();
		} catch (UnsatisfiedLinkError  e) {
		}
	}

	@Override
	public void onMoreGameDidDisappeared() {
		TLog.d(TAG, "onMoreGameDidDisappeared");
		try {
			nativeMoreGamesDidDisappeared();
		} catch (UnsatisfiedLinkError  e) {
		}
	}
	
	/**
	 * These are implemented in native code and declared here so the callbacks can invoke them.
	 */
	public native void nativeInit();
	public native void nativeMoreGamesDidAppeared();
	public native void nativeMoreGamesDidDisappeared();
	public native void nativeMoreGamesIconDownloaded();

}
