package com.dalmemex;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalmemex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 573;
  public static final String VERSION_NAME = "2.0.12";
  public static final int SERVER_STATE = 3;
  public static final Date BUILD_YEAR = new Date(1487063077226L);
}
