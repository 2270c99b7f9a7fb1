/*
 * Stand-in for the Facebook SDK's AppEventsLogger: activating the app only writes to the log;
 * no event is sent anywhere.
 */
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName() + ", app id " + FacebookSdk.getApplicationId());
    }
}
