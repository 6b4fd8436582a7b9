package com.selnevel.snowball;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selnevel.snowball";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "space_tv_ott_dangbei";
  public static final int VERSION_CODE = 503;
  public static final String VERSION_NAME = "2.503";
}
