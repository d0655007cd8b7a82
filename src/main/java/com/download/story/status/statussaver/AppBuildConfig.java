/*
 * Holds fixed constants for the release build: debugging off, the package identifier, and version
 * code 7 named "7.0".
 */
package com.download.story.status.statussaver;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.download.story.status.statussaver";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 7;

  public static final String VERSION_NAME = "7.0";
}
