package com.fentavik.grocery;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.fentavik.grocery.full";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 150;
  public static final String VERSION_NAME = "";
}
