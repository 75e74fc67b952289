package com.renvevia.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.events.phone";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "0.13.0-beta.34";
}
