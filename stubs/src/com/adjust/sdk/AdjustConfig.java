/*
 * Stand-in for the Adjust SDK's set-up (com.adjust.sdk.AdjustConfig): app token, environment, log
 * level, app secret and attribution listener, kept as given.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final Context mContext;
    private final String mAppToken;
    private final String mEnvironment;
    private LogLevel mLogLevel;
    private long[] mAppSecret;
    private OnAttributionChangedListener mListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        mContext = context;
        mAppToken = appToken;
        mEnvironment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        mListener = listener;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        mAppSecret = new long[] {secretId, info1, info2, info3, info4};
    }

    public Context getContext() {
        return mContext;
    }

    public String getAppToken() {
        return mAppToken;
    }

    public String getEnvironment() {
        return mEnvironment;
    }

    public LogLevel getLogLevel() {
        return mLogLevel;
    }

    /**
     * The secret id and its four info values, or null when none was set.
     */
    public long[] getAppSecret() {
        return mAppSecret;
    }

    public OnAttributionChangedListener getOnAttributionChangedListener() {
        return mListener;
    }
}
