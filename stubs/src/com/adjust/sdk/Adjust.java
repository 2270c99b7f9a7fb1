/*
 * Stand-in for the Adjust SDK's entry point (com.adjust.sdk.Adjust), the ad attribution service's
 * client. It keeps in memory what it is given (the config, session resumes and pauses, the tracked
 * events, the push token) and sends nothing anywhere. A deep link whose query carries
 * adjust_tracker changes the attribution, which reaches the config's listener.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Adjust {
    private static AdjustConfig sConfig;
    private static int sResumes;
    private static int sPauses;
    private static final List<AdjustEvent> sEvents = new ArrayList<AdjustEvent>();
    private static String sPushToken;
    private static AdjustAttribution sAttribution;

    private Adjust() {
    }

    /**
     * The latest config replaces the one before.
     */
    public static synchronized void onCreate(AdjustConfig config) {
        sConfig = config;
    }

    public static synchronized void onResume() {
        sResumes++;
    }

    public static synchronized void onPause() {
        sPauses++;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        sEvents.add(event);
    }

    /**
     * A link whose query carries adjust_tracker gives the attribution it names; when that differs
     * from the current one, it becomes current and the config's listener (if any) is told.
     */
    public static void appWillOpenUrl(Uri url) {
        String tracker = url.isHierarchical() ? url.getQueryParameter("adjust_tracker") : null;
        if (tracker == null) {
            return;
        }
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerToken = tracker;
        attribution.campaign = url.getQueryParameter("adjust_campaign");
        attribution.adgroup = url.getQueryParameter("adjust_adgroup");
        attribution.creative = url.getQueryParameter("adjust_creative");
        OnAttributionChangedListener listener;
        synchronized (Adjust.class) {
            if (sAttribution != null && Arrays.equals(fields(attribution), fields(sAttribution))) {
                return;
            }
            sAttribution = attribution;
            listener = sConfig == null ? null : sConfig.getOnAttributionChangedListener();
        }
        if (listener != null) {
            listener.onAttributionChanged(attribution);
        }
    }

    private static String[] fields(AdjustAttribution a) {
        return new String[] {a.trackerToken, a.trackerName, a.network, a.campaign, a.adgroup, a.creative, a.clickLabel, a.adid};
    }

    public static synchronized void setPushToken(String token, Context context) {
        sPushToken = token;
    }

    public static synchronized AdjustConfig getConfig() {
        return sConfig;
    }

    public static synchronized int getResumes() {
        return sResumes;
    }

    public static synchronized int getPauses() {
        return sPauses;
    }

    /**
     * The events tracked, in order.
     */
    public static synchronized List<AdjustEvent> getEvents() {
        return new ArrayList<AdjustEvent>(sEvents);
    }

    public static synchronized String getPushToken() {
        return sPushToken;
    }
}
