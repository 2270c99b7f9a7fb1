/*
 * Stand-in for the Facebook SDK's LoginBehavior: how the login screen is to be shown, passed on
 * to it as is.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    NATIVE_ONLY,
    WEB_ONLY
}
