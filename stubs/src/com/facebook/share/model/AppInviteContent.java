/*
 * Stand-in for the Facebook SDK's AppInviteContent: an app invite's App Link, preview image and
 * promotion text and code.
 */
package com.facebook.share.model;

public class AppInviteContent {
    private final String mApplinkUrl;
    private final String mPreviewImageUrl;
    private final String mPromotionText;
    private final String mPromotionCode;

    private AppInviteContent(Builder builder) {
        mApplinkUrl = builder.mApplinkUrl;
        mPreviewImageUrl = builder.mPreviewImageUrl;
        mPromotionText = builder.mPromotionText;
        mPromotionCode = builder.mPromotionCode;
    }

    public String getApplinkUrl() {
        return mApplinkUrl;
    }

    public String getPreviewImageUrl() {
        return mPreviewImageUrl;
    }

    public String getPromotionText() {
        return mPromotionText;
    }

    public String getPromotionCode() {
        return mPromotionCode;
    }

    public static class Builder {
        private String mApplinkUrl;
        private String mPreviewImageUrl;
        private String mPromotionText;
        private String mPromotionCode;

        public Builder setApplinkUrl(String applinkUrl) {
            mApplinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            mPreviewImageUrl = previewImageUrl;
            return this;
        }

        /**
         * The text first, then the code.
         */
        public Builder setPromotionDetails(String promotionText, String promotionCode) {
            // Neither value is checked, unlike the SDK, which throws IllegalArgumentException for
            // text or a code that is too long, or a code without text.
            mPromotionText = promotionText;
            mPromotionCode = promotionCode;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
