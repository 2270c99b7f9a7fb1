/*
 * Stand-in for the Adjust purchase verification SDK's log levels
 * (com.adjust.sdk.purchase.ADJPLogLevel), the ones that are set.
 */
package com.adjust.sdk.purchase;

public enum ADJPLogLevel {
    VERBOSE,
    INFO
}
