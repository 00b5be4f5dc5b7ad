package com.zalranex.rainbow_icecream;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalranex.rainbow_ice_cream";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GOOGLEPLAY";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0";
}
