package com.renvevia.shared;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.renvevia.shared";
    public static final String BUILD_TYPE = "release";
    public static final String BACKEND_URL = "https://www.backend.example";
}
