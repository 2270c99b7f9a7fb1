/*
 * Stand-in for the Adjust purchase verification SDK's result
 * (com.adjust.sdk.purchase.ADJPVerificationInfo): the verification state, a status code and a
 * message.
 */
package com.adjust.sdk.purchase;

public class ADJPVerificationInfo {
    public enum ADJPVerificationState {
        ADJPVerificationStatePassed,
        ADJPVerificationStateFailed,
        ADJPVerificationStateUnknown,
        ADJPVerificationStateNotVerified
    }

    private final ADJPVerificationState mState;
    private final Integer mStatusCode;
    private final String mMessage;

    public ADJPVerificationInfo(ADJPVerificationState state, Integer statusCode, String message) {
        mState = state;
        mStatusCode = statusCode;
        mMessage = message;
    }

    public ADJPVerificationState getVerificationState() {
        return mState;
    }

    public Integer getStatusCode() {
        return mStatusCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
