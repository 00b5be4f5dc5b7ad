/*
 * Holds one process-wide platform value, COCOS2DX by default, which setPlateform changes only to
 * one of the three constants and ignores anything else, so exactly one is* check reports true.
 */
package com.common.android.analyticscenter.utils;

public class AppPlateform {
  public static final int ANDROID    = 0x0001;
  public static final int COCOS2DX   = 0x0002;
  public static final int UNITY3D    = 0x0004;
  
  private static int plateform = COCOS2DX;
  
  public static boolean isCocos2dx(){
    return plateform == COCOS2DX;
  }
  
  public static boolean isUnity3D(){
    return plateform == UNITY3D;
  }
  
  public static boolean isAndroid(){
    return plateform == ANDROID;
  }
  
  public static void setPlateform(int p){
    if(p == ANDROID || p == COCOS2DX || p == UNITY3D){
      plateform = p;
    }
  }
  
  public static int getPlateform(){
    return plateform;
  }
}
