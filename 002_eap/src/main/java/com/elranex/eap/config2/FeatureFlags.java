/*
 * Holds three process-wide boolean switches as static fields, read and written through static
 * getters and setters. Debug mode starts off and the other two start on. Every caller shares the
 * same values, since nothing is kept per instance.
 */
package com.elranex.eap.config2;

public class FeatureFlags {
    private static boolean debugMode = false;
    private static boolean featureEnabled = true;
    private static boolean cacheEnabled = true;

    public static boolean getDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        FeatureFlags.debugMode = debugMode;
    }

    public static boolean getFeatureEnabled() {
        return featureEnabled;
    }

    public static void setFeatureEnabled(boolean featureEnabled) {
        FeatureFlags.featureEnabled = featureEnabled;
    }

    public static boolean getCacheEnabled() {
        return cacheEnabled;
    }

    public static void setCacheEnabled(boolean cacheEnabled) {
        FeatureFlags.cacheEnabled = cacheEnabled;
    }
}
