package com.melmelin.mapp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Holds the permission name used for remote notifications.
   */
  public static final class permission {
    /** Permission to receive remote notifications from the Google Play Services. */
    public static final String C2D_MESSAGE = "com.melmelin.mba.shehkai.permission.C2D_MESSAGE";    
  }
}
