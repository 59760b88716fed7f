package com.velvevik.waqqitha;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.velvevik.waqqitha";
  public static final String VERSION_NAME = "0.3.2";
  public static final int VERSION_CODE = 5;
}
