/*
 * Holds this app's custom permission name as a constant string.
 */
package com.zalranex.rainbow_icecream;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.zalranex.rainbow_ice_cream.permission.C2D_MESSAGE";
  }
}
