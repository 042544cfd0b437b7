package com.dalrorio.airselfie2;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dalrorio.airselfie2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final String BUILD_STAMP = "2020.03.25 05:41:11";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.2.4";
  public static final boolean SUPPORT_UPDATE = true;
  public static final boolean DEBUG = false;
}
