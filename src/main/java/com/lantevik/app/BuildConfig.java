package com.lantevik.app;

/**
 * Automatycznie generowana konfiguracja buildu.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lantevik.app";
    public static final String BUILD_TYPE = "release";
public static final boolean DISTRIBUTION_BUILD = true;
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "1.1.31";
}
