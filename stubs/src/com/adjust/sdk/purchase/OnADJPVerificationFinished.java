/*
 * Stand-in for the Adjust purchase verification SDK's result listener
 * (com.adjust.sdk.purchase.OnADJPVerificationFinished).
 */
package com.adjust.sdk.purchase;

public interface OnADJPVerificationFinished {
    void onVerificationFinished(ADJPVerificationInfo info);
}
