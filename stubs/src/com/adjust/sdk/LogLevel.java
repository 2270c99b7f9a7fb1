/*
 * Stand-in for the Adjust SDK's log levels (com.adjust.sdk.LogLevel), the ones that are set.
 */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE,
    INFO
}
