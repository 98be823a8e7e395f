package se.selnezo.mylight.ui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fagerhult.esensetune";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fagerhult";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.3.6";
}
