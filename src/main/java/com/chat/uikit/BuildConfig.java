package com.chat.uikit;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.chat.uikit";
  public static final String BUILD_TYPE = "debug";
}
