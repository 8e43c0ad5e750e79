package com.dalrilix.coonectdriver2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalrilix.coonectdriver2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2023040402;
  public static final String VERSION_NAME = "1.2.47";
  public static final long _BUILDINFO_TIMESTAMP = 1680611936908L;
}
