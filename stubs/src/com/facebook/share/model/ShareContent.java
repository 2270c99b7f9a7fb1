/*
 * Stand-in for the Facebook SDK's ShareContent: what a share dialog or ShareApi shares.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
