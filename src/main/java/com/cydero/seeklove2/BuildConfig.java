package com.cydero.seeklove2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.xcg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paycheck";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "1.6.8";

  public static final int innerVersionCode = 2;
}
