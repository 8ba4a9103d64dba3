package io.syretix.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "io.syretix.android";
  public static final String BUILD_TYPE = "release";
}
