package com.jaltevia.lms.mobile;

/**
 * Build time configuration used by the mobile wrapper.
 * Centralizes the default server wiring and debug flags.
 */
public final class BuildConfig {
    /**
     * Hosted deployment URL used as the default server target.
     */
    public static final String DEFAULT_SERVER_URL = "https://portal.example/";

    public static final String LOCAL_SERVER_URL = "http://192.168.1.11/LMS/";

    public static final String VERSION_NAME = "1.0.3";

    public static final int VERSION_CODE = 4;

    public static final String APPLICATION_ID = "com.jaltevia.lms.mobile";

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String BUILD_TYPE = "debug";
}
