package com.welletor.pano_library_2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.welletor.pano_library_2";
  public static final String BUILD_TYPE = "debug";
}
