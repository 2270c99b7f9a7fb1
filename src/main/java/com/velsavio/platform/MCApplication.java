/*
 * Loads the native engine library once per process and, instead of crashing, records a failed load
 * in a static flag that hasFatalErrorOccurred reports.
 */
package com.velsavio.platform;

import android.app.Application;
import android.util.Log;

/**
 * Loads the native engine at start. Without it nothing can be drawn.
 */
public class MCApplication extends Application {
    private static final String ENGINE_LIBRARY = "velsavio";

    private static boolean sFatalErrorOccurred = false;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            System.loadLibrary(ENGINE_LIBRARY);
        } catch (UnsatisfiedLinkError e) {
            Log.e("MCApplication", "Failed to load the native engine: " + e.getMessage());
            // Never cleared, so the flag holds for the rest of the process.
            sFatalErrorOccurred = true;
        }
    }

    public static boolean hasFatalErrorOccurred() {
        return sFatalErrorOccurred;
    }
}
