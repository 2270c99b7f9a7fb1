/*
 * Stand-in for the Adjust SDK's event (com.adjust.sdk.AdjustEvent): an event token, with revenue
 * and currency when set.
 */
package com.adjust.sdk;

public class AdjustEvent {
    private final String mEventToken;
    private Double mRevenue;
    private String mCurrency;

    public AdjustEvent(String eventToken) {
        mEventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }

    public String getEventToken() {
        return mEventToken;
    }

    /**
     * Null when no revenue was set.
     */
    public Double getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
