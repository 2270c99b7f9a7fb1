/*
 * Stand-in for the Facebook SDK's set-up (com.facebook.FacebookSdk). It keeps in memory the
 * application context it was initialised with, the app id, the Graph API version and whether
 * legacy tokens may be upgraded; it reads nothing from the manifest and sends nothing anywhere.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context sApplicationContext;
    private static String sApplicationId;
    private static String sGraphApiVersion;
    private static boolean sLegacyTokenUpgradeSupported;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return sApplicationContext != null;
    }

    /**
     * Null until sdkInitialize.
     */
    public static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }

    public static synchronized void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static synchronized String getApplicationId() {
        return sApplicationId;
    }

    public static synchronized void setGraphApiVersion(String graphApiVersion) {
        sGraphApiVersion = graphApiVersion;
    }

    public static synchronized String getGraphApiVersion() {
        return sGraphApiVersion;
    }

    public static synchronized void setLegacyTokenUpgradeSupported(boolean supported) {
        sLegacyTokenUpgradeSupported = supported;
    }

    public static synchronized boolean isLegacyTokenUpgradeSupported() {
        return sLegacyTokenUpgradeSupported;
    }
}
