package nz.co.garmeren.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nz.co.garmeren.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "22.4.2";
  public static final int VERSION_CODE = 2445;
}
