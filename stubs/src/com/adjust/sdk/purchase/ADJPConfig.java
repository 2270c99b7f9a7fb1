/*
 * Stand-in for the Adjust purchase verification SDK's set-up (com.adjust.sdk.purchase.ADJPConfig):
 * app token, environment and log level, kept as given.
 */
package com.adjust.sdk.purchase;

public class ADJPConfig {
    private final String mAppToken;
    private final String mEnvironment;
    private ADJPLogLevel mLogLevel;

    public ADJPConfig(String appToken, String environment) {
        mAppToken = appToken;
        mEnvironment = environment;
    }

    public void setLogLevel(ADJPLogLevel logLevel) {
        mLogLevel = logLevel;
    }

    public String getAppToken() {
        return mAppToken;
    }

    public String getEnvironment() {
        return mEnvironment;
    }

    public ADJPLogLevel getLogLevel() {
        return mLogLevel;
    }
}
