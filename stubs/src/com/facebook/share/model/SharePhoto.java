/*
 * Stand-in for the Facebook SDK's SharePhoto: a bitmap to share, and whether the user made it.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * Unlike the SDK, this class holds only the bitmap and user-generated flag, with no image URL or
 * caption.
 */
public class SharePhoto {
    private final Bitmap mBitmap;
    private final boolean mUserGenerated;

    private SharePhoto(Builder builder) {
        mBitmap = builder.mBitmap;
        mUserGenerated = builder.mUserGenerated;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public boolean getUserGenerated() {
        return mUserGenerated;
    }

    public static class Builder {
        private Bitmap mBitmap;
        private boolean mUserGenerated;

        public Builder setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            mUserGenerated = userGenerated;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
