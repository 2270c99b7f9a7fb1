/*
 * Stand-in for the Facebook SDK's ShareLinkContent: a link to share, with an optional hashtag.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK, this class holds only the link and hashtag, with no quote, people, place or ref.
 */
public class ShareLinkContent extends ShareContent {
    private final Uri mContentUrl;
    private final ShareHashtag mShareHashtag;

    private ShareLinkContent(Builder builder) {
        mContentUrl = builder.mContentUrl;
        mShareHashtag = builder.mShareHashtag;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }

    /**
     * Null when no hashtag was set.
     */
    public ShareHashtag getShareHashtag() {
        return mShareHashtag;
    }

    public static class Builder {
        private Uri mContentUrl;
        private ShareHashtag mShareHashtag;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            mShareHashtag = shareHashtag;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
