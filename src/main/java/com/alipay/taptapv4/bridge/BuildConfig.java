package com.alipay.taptapv4.bridge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.taptap";
  public static final String BUILD_TYPE = "release";
}
