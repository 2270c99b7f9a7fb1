/*
 * Stand-in for the Adjust purchase verification SDK's entry point
 * (com.adjust.sdk.purchase.AdjustPurchase). It keeps the config it is given and sends nothing
 * anywhere: there is no verification server here, so a purchase is never passed. The answer comes
 * from what it is given: not verified before init, failed without an item SKU or token, otherwise
 * unknown. No server answered, so the status code is 0.
 */
package com.adjust.sdk.purchase;

import com.adjust.sdk.purchase.ADJPVerificationInfo.ADJPVerificationState;

public class AdjustPurchase {
    private static ADJPConfig sConfig;

    private AdjustPurchase() {
    }

    /**
     * The latest config replaces the one before.
     */
    public static synchronized void init(ADJPConfig config) {
        sConfig = config;
    }

    public static synchronized ADJPConfig getConfig() {
        return sConfig;
    }

    public static void verifyPurchase(String itemSku, String itemToken, String developerPayload, OnADJPVerificationFinished listener) {
        ADJPVerificationInfo info;
        if (getConfig() == null) {
            info = new ADJPVerificationInfo(ADJPVerificationState.ADJPVerificationStateNotVerified, 0, "AdjustPurchase is not initialised");
        } else if (itemSku == null || itemSku.isEmpty()) {
            info = new ADJPVerificationInfo(ADJPVerificationState.ADJPVerificationStateFailed, 0, "No item SKU");
        } else if (itemToken == null || itemToken.isEmpty()) {
            info = new ADJPVerificationInfo(ADJPVerificationState.ADJPVerificationStateFailed, 0, "No item token");
        } else {
            info = new ADJPVerificationInfo(ADJPVerificationState.ADJPVerificationStateUnknown, 0, "No verification server");
        }
        listener.onVerificationFinished(info);
    }
}
