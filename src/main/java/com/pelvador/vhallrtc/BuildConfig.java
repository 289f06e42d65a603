package com.pelvador.vhallrtc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvador.vhallrtc";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "20231009";
  public static final String VERSION_NAME = "3.5.2";
}
