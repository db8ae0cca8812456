package com.allalin.twixlreader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.magazinereader";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100000006;
  public static final String VERSION_NAME = "1.0.6";
}
