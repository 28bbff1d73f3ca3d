package com.zalvobex.printsdk.html;

/**
 * These are compile-time constants inlined into readers. This VERSION_NAME is kept separately from
 * the one in PrintSdkBuildConfig.
 */
public final class HtmlBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zalvobex.printsdk.html";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.1.5";
}
