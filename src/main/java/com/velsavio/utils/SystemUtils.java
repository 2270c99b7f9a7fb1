/*
 * Answers device and app queries: a device identifier, the CPU architecture, and whether a package
 * is installed or can open a URL. The identifier is read lazily. The first init or deviceID call
 * queues a read of the Android ID onto the main thread, so callers see an empty string until that
 * task runs. The installed and URL checks query the PackageManager directly.
 */
package com.velsavio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class SystemUtils {
    private static boolean initialized = false;
    private static String uniqueID = "";

    public static void init() {
        // The flag is set before the read is queued, so a fetch that fails for lack of an activity
        // is never retried and the ID stays empty.
        if(initialized) return;
        initialized = true;

        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() { fetchID(); }
        });
    }

    @SuppressLint("HardwareIds")
    private static void fetchID() {
        final Context context = Velsavio.getActivity();
        if (context == null) {
            Log.e("MCServicesUtils", "Failed to get context!");
            return;
        }

        uniqueID =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean canOpenURL(Context context, String urlStr, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlStr));
        intent.setPackage(packageName);

        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits matches to activities accepting the default category, and null
        // means no activity in that package handles the URL.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null;
    }

    public static boolean isAppInstalled(String packageName) {
        PackageManager pm = Velsavio.getActivity().getPackageManager();
        boolean installed;
        try {
            // Only whether the lookup throws matters here; the returned info is discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static String deviceArchitecture() {
        return System.getProperty("os.arch");
    }

    public static String deviceID() {
        init();
        return uniqueID;
    }
}
