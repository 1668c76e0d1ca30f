package com.game.player;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.yala777.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yala777_prod";
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 100;
  public static final boolean DEBUG = false;
}
