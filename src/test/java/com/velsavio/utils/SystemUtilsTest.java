/*
 * Checks that SystemUtils reads Settings.Secure.ANDROID_ID only after a frame and caches the
 * outcome of that first fetch. It also checks the package and URL queries against Robolectric's
 * package manager.
 */
package com.velsavio.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.velsavio.StartedApp;
import com.velsavio.framework.Velsavio;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class SystemUtilsTest extends StartedApp {
    private void id(String id) throws Exception {
        // Both the initialized flag and the cached id are reset, so the next deviceID() starts a
        // new fetch.
        setStatic(SystemUtils.class, "initialized", false);
        setStatic(SystemUtils.class, "uniqueID", "");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void deviceId() throws Exception {
        id("a1");
        // The first call returns the empty cache; the id is filled in only after a frame.
        assertEquals("", SystemUtils.deviceID());
        frame();
        assertEquals("a1", SystemUtils.deviceID());
    }

    @Test
    public void deviceIdFetchedOnce() throws Exception {
        id("a1");
        Velsavio.setActivity(null);
        SystemUtils.deviceID();
        frame();
        Velsavio.setActivity(activity);
        SystemUtils.deviceID();
        frame();
        // A fetch tried with no activity yields nothing and is not retried, even once the activity
        // is back.
        assertEquals("", SystemUtils.deviceID());
    }

    @Test
    public void packages() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName c = new ComponentName("com.x", "com.x.Main");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addDataScheme("x");
        pm.addIntentFilterForActivity(c, f);
        f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("y");
        pm.addIntentFilterForActivity(c, f);
        assertTrue(SystemUtils.isAppInstalled("com.x"));
        assertFalse(SystemUtils.isAppInstalled("com.y"));
        assertTrue(SystemUtils.canOpenURL(activity, "y://a", "com.x"));
        assertFalse(SystemUtils.canOpenURL(activity, "y://a", "com.y"));
        assertFalse(SystemUtils.canOpenURL(activity, "x://a", "com.x"));
        assertEquals(System.getProperty("os.arch"), SystemUtils.deviceArchitecture());
    }
}
