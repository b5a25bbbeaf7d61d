package net.obretro.model;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.obretro.model";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "box";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
