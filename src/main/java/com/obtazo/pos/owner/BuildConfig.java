package com.obtazo.pos.owner;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.obtazo.pos.owner";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.6.0";
  public static final String API_BASE_URL = "https://pos-backend.example";
}
