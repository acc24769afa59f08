package com.fenvabex.dressupworld;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenvabex.dressupworld.cn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taptapNone";
  public static final int VERSION_CODE = 114100;
  public static final String VERSION_NAME = "1.14.100";
  public static final long BUILD_TIME = 1679630005198L;
  // Field from product flavor: taptap
  public static final String FLAVOR_base_version = "taptap";
  // Field from product flavor: none
  public static final String FLAVOR_objective_store = "none";
}
