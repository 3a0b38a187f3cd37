package ru.melsatix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.melsatix";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.9.13";
  public static final int VERSION_CODE = 147;
}
