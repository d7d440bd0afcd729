package com.melmelin.mapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melmelin.mba.shehkai";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "shehkai";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.9.3";
}
