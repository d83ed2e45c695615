package co.dalnorex.terrartandroid;

/**
 * Build properties of this library: whether it is a debug build, its package name and its build type.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "co.dalnorex.terrartandroid";
  public static final String BUILD_TYPE = "release";
}
