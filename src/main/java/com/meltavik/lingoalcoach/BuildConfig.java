package com.meltavik.lingoalcoach;

/**
 * Automatic build configuration class with version information from Gradle.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meltavik.lingoal.comm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comm";
  public static final int VERSION_CODE = 701;
  public static final String VERSION_NAME = "1.19.701";
}
