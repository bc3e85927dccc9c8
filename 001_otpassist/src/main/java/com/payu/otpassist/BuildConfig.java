package com.payu.otpassist;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_CODE = "37";

  public static final String VERSION_NAME = "1.6.6";

  public static final String LIBRARY_PACKAGE_NAME = "com.payu.otpassist";
}
