package com.payu.otpassist;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "com.payu.otpassist";

  public static final String VERSION_CODE = "1";

  public static final String VERSION_NAME = "1.0";

  public static final boolean DEBUG = false;
}
