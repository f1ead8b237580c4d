package com.elvovia.mydidsignet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.elvovia.mydidsignet";
  public static final String BUILD_TYPE = "release";
  public static final String PRODUCTION_ENDPOINT = "https://transactions.example/";
  public static final String STAGING_ENDPOINT = "https://transactions-uat.example/";
}
