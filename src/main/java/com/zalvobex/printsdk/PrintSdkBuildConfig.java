/*
 * Fixed build constants for the print SDK library: a release build with DEBUG false, no flavor,
 * version code 9 and version name 1.1.6.
 */
package com.zalvobex.printsdk;

public final class PrintSdkBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zalvobex.printsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.1.6";
}
