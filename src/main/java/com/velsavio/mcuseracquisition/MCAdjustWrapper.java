/*
 * Bridges native code to the Adjust SDK for attribution, event, revenue, deep-link, push-token and
 * purchase-verification tracking. init stores the Activity that later calls use as context. One of
 * the initializeAdjustWithAppToken overloads then builds the tracking and purchase configurations,
 * registers an attribution listener and resumes the SDK the first time. Attribution changes and
 * purchase-verification results arrive on SDK callbacks, are logged, and are queued onto the Main
 * threading context. There they reach the native attributionChanged and purchaseVerified methods,
 * along with the opaque callback and userData values the native side passed in.
 */
package com.velsavio.mcuseracquisition;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.purchase.ADJPConfig;
import com.adjust.sdk.purchase.ADJPLogLevel;
import com.adjust.sdk.purchase.ADJPVerificationInfo;
import com.adjust.sdk.purchase.AdjustPurchase;
import com.adjust.sdk.purchase.OnADJPVerificationFinished;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class MCAdjustWrapper
{
    /**
     * Activity used as the Android context by both initialize overloads and by setRegistrationId;
     * it stays null until init runs, so init must be called first.
     */
    private static Activity _activity = null;
    /**
     * Set by the first initialize call that reaches the check and never cleared; resumeAdjust does
     * nothing while it is false, so session starts before initialization are dropped while pauses
     * are still forwarded.
     */
    private static boolean initialized = false;

    public static void trackSessionStart()
    {
        resumeAdjust();
    }

    public static void trackSessionEnd()
    {
        pauseAdjust();
    }




	/**
	 * Must run before either initialize overload; it only records the Activity and does not start
	 * the SDK.
	 */
	public static void init(Activity activity){
		_activity = activity;
	}

	/**
	 * callback and userData are opaque native values: they are never interpreted here, only logged
	 * in hex and handed back unchanged to attributionChanged through the listener below.
	 */
	public static void initializeAdjustWithAppToken(String appToken, String environment, final long callback, final long userData)
    {
        AdjustConfig config;
        ADJPConfig adjpConfig;


        // Only the exact string "sandbox" selects the sandbox environment with verbose logging;
        // any other value, such as "Sandbox" or "live", falls through to production with
        // info-level logging, and a null environment throws because equals is called on it.
        if (environment.equals("sandbox"))
        {
            // Stage
            config = new AdjustConfig(_activity, appToken,
                AdjustConfig.ENVIRONMENT_SANDBOX);
            config.setLogLevel(LogLevel.VERBOSE);


            adjpConfig = new ADJPConfig(appToken, "sandbox");
            adjpConfig.setLogLevel(ADJPLogLevel.VERBOSE);
        }
        else
        {
            // LIVE
            config = new AdjustConfig(_activity, appToken,
                AdjustConfig.ENVIRONMENT_PRODUCTION);
            config.setLogLevel(LogLevel.INFO);

            adjpConfig = new ADJPConfig(appToken, "production");
            adjpConfig.setLogLevel(ADJPLogLevel.INFO);
        }


        // The listener captures callback and userData so each attribution change is routed back
        // with the values of the call that installed it; a later initialize call installs a new
        // listener with its own values.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener()
        {
            @Override
            public void onAttributionChanged(final AdjustAttribution attribution)
            {
                Log.d("mcuseracquisition adjust 50", String.format("attribution changed, calling callback=%x | userData=%x", callback, userData));
                MCAdjustWrapper.onAttributionChanged(callback, userData, attribution);
            }
        });


        Adjust.onCreate(config);

        AdjustPurchase.init(adjpConfig);

        // Repeated initialize calls recreate and reinitialize both SDKs with the new
        // configuration, but only the first one resumes the session.
        if (!initialized)
        {
            initialized = true;

            resumeAdjust();
        }


        Log.d("mcuseracquisition adjust", String.format("initialized appToken=\"%s\" | environment=\"%s\" | callback=%x | userData=%x", appToken, environment, callback, userData));
    }

    /**
     * Same setup as the two-value overload, plus an app secret built from secretId and the four
     * info values, which is set on the config before Adjust.onCreate receives it.
     */
    public static void initializeAdjustWithAppToken(String appToken, String environment, final long secretId, final long info1, final long info2, final long info3, final long info4, final long callback, final long userData)
    {
        AdjustConfig config;
        ADJPConfig adjpConfig;

        if (environment.equals("sandbox"))
        {
            // Stage
            config = new AdjustConfig(_activity, appToken,
                AdjustConfig.ENVIRONMENT_SANDBOX);
            
            config.setLogLevel(LogLevel.VERBOSE);

            adjpConfig = new ADJPConfig(appToken, "sandbox");
            adjpConfig.setLogLevel(ADJPLogLevel.VERBOSE);
        }
        else
        {
            // LIVE
            config = new AdjustConfig(_activity, appToken,
                AdjustConfig.ENVIRONMENT_PRODUCTION);

            config.setLogLevel(LogLevel.INFO);

            adjpConfig = new ADJPConfig(appToken, "production");
            adjpConfig.setLogLevel(ADJPLogLevel.INFO);
        }


        config.setOnAttributionChangedListener(new OnAttributionChangedListener()
        {
            @Override
            public void onAttributionChanged(final AdjustAttribution attribution)
            {
                Log.d("mcuseracquisition adjust 106", String.format("attribution changed, calling callback=%x | userData=%x", callback, userData));
                MCAdjustWrapper.onAttributionChanged(callback, userData, attribution);
            }
        });


        config.setAppSecret(secretId, info1, info2, info3, info4);
        Adjust.onCreate(config);
        AdjustPurchase.init(adjpConfig);

        if (!initialized)
        {
            initialized = true;

            resumeAdjust();
        }

        Log.d("mcuseracquisition adjust", String.format("initialized appToken=\"%s\" | environment=\"%s\" | callback=%x | userData=%x | secretId=%x | info1=%x | info2=%x | info3=%x | info4=%x", appToken, environment, callback, userData, secretId, info1, info2, info3, info4));
    }

    /**
     * Forwards a resume only after initialization; earlier calls are dropped rather than queued.
     */
    public static void resumeAdjust()
    {
        if (initialized)
            Adjust.onResume();
    }

    /**
     * Unlike resumeAdjust, this is not gated on initialized, so a pause reaches the SDK even
     * before the first initialize call.
     */
    public static void pauseAdjust()
    {
        Adjust.onPause();
    }

    public static void trackSimpleEvent(String eventToken)
    {
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);
    }

    /**
     * value arrives as text and is parsed with Double.parseDouble, so "4.99" becomes 4.99 in the
     * given currency, while a non-numeric string throws NumberFormatException before any event is
     * created.
     */
    public static void trackRevenueEvent(String revenueEvent, String value, String currency)
    {
        double doubleValue = Double.parseDouble(value);
        AdjustEvent event = new AdjustEvent(revenueEvent);
        event.setRevenue(doubleValue, currency);
        Adjust.trackEvent(event);
    }

    public static void trackDeepLink(String deepLink)
    {
        Uri uri = Uri.parse(deepLink);
        trackDeepLink(uri);
    }

    /**
     * A null Uri is ignored, so nothing is reported for it.
     */
    public static void trackDeepLink(Uri uri)
    {
        if (uri != null)
        {
            Adjust.appWillOpenUrl(uri);
        }
    }

    /**
     * receipt, callback and userData are not used by the verification itself; they are carried
     * through the callback closure and returned to purchaseVerified with the result.
     */
    public static void verifyPurchase(final String itemSku, final String itemToken,
            final String developerPayload, final long receipt,
            final long callback, final long userData)
    {
        Log.d("mcuseracquisition adjust", String.format("verifying purchase of itemSku=\"%s\" | itemToken=\"%s\" | developerPayload=\"%s\" | receipt=%x | callback=%x | userData=%x", itemSku, itemToken, developerPayload, receipt, callback, userData));

        // The result is given a label, then handed to native purchaseVerified through
        // Velsavio.queueEvent on the Main context.
        AdjustPurchase.verifyPurchase(itemSku, itemToken, developerPayload, new OnADJPVerificationFinished()
        {
            @Override
            public void onVerificationFinished(final ADJPVerificationInfo info)
            {
                String verificationState = "?";

                // Each of the four known states maps to a fixed label; any other state leaves the
                // "?" placeholder, which is then what native code receives.
                switch (info.getVerificationState())
                {
                    case ADJPVerificationStatePassed:
                        verificationState = "passed";
                    break;
                    case ADJPVerificationStateFailed:
                        verificationState = "failed";
                    break;
                    case ADJPVerificationStateUnknown:
                        verificationState = "unknown";
                    break;
                    case ADJPVerificationStateNotVerified:
                        verificationState = "notVerified";
                    break;
                }

                Log.d("mcuseracquisition", String.format("purchase verified itemSku=\"%s\" | itemToken=\"%s\" | developerPayload=\"%s\" | receipt=%x | callback=%x | userData=%x | state=\"%s\" | statusCode=%d | message=\"%s\"", itemSku, itemToken, developerPayload, receipt, callback, userData, verificationState, info.getStatusCode(), info.getMessage()));

                // verificationState is reassigned above, so the anonymous Runnable cannot capture
                // it; this final copy holds the label chosen for this result.
                final String verificationState_ = verificationState;
                Velsavio.queueEvent(ThreadingContext.Main,
                        new Runnable()
                {
                    public void run()
                    {
                        // statusCode and message are read from info when the Runnable runs, and
                        // the Integer status code is widened to the long the native signature
                        // expects.
                        purchaseVerified(itemSku, itemToken, developerPayload, receipt, callback, userData, verificationState_, info.getStatusCode().intValue(), info.getMessage());
                    }
                });
            }
        });
    }


    /**
     * Called from the attribution listener on the SDK's callback thread; it logs every attribution
     * field, and the native call itself is made later from the Main context, not from this thread.
     */
    public static void onAttributionChanged(final long callback, final long userData, final AdjustAttribution attribution)
    {
        Log.d("mcuseracquisition", String.format("attribution changed, callback will be called: callback=%x | userData=%x | trackerToken=\"%s\" | trackerName=\"%s\" | network=\"%s\" | campaign=\"%s\" | adGroup=\"%s\" | creative=\"%s\" | clickLabel=\"%s\" | adId=\"%s\"", callback, userData, attribution.trackerToken, attribution.trackerName, attribution.network, attribution.campaign, attribution.adgroup, attribution.creative, attribution.clickLabel, attribution.adid));

        Velsavio.queueEvent(ThreadingContext.Main,
                new Runnable()
        {
            public void run()
            {
                // The attribution fields are read when this Runnable runs, not when it was queued.
                MCAdjustWrapper.attributionChanged(callback, userData, attribution.trackerToken, attribution.trackerName, attribution.network, attribution.campaign, attribution.adgroup, attribution.creative, attribution.clickLabel, attribution.adid);
            }
        });
    }


    /**
     * Uses the stored Activity as context, so it also depends on init having been called.
     */
    public static void setRegistrationId(String registrationId)
    {
        Adjust.setPushToken(registrationId, _activity);
    }


    /**
     * Implemented in native code; receives the callback and userData pair unchanged alongside each
     * attribution field.
     */
    public static native void attributionChanged(final long callback, final long userData, final String trackerToken, final String trackerName, final String network, final String campaign, final String adgroup, final String creative, final String clickLabel, final String adid);
    public static native void purchaseVerified(final String itemSku, final String itemToken, final String developerPayload, final long receipt, final long callback, final long userData, final String state, final long statusCode, final String message);
}
