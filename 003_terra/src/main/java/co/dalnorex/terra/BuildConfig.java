package co.dalnorex.terra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "co.dalnorex.terra";
  public static final String BUILD_TYPE = "release";
}
