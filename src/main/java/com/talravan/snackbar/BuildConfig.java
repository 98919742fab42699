package com.talravan.snackbar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talravan.snackbar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "api11";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
}
