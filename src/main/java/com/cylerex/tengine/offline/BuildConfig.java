package com.cylerex.tengine.offline;

@SuppressWarnings("all")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cylerex.tengine.offline";
  public static final String BUILD_TYPE = "release";
}
