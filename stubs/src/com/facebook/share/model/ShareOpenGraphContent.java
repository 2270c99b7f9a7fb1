/*
 * Stand-in for the Facebook SDK's ShareOpenGraphContent: an Open Graph action to share, with the
 * name of the action's property that previews it.
 */
package com.facebook.share.model;

public class ShareOpenGraphContent extends ShareContent {
    private final ShareOpenGraphAction mAction;
    private final String mPreviewPropertyName;

    private ShareOpenGraphContent(Builder builder) {
        mAction = builder.mAction;
        mPreviewPropertyName = builder.mPreviewPropertyName;
    }

    public ShareOpenGraphAction getAction() {
        return mAction;
    }

    public String getPreviewPropertyName() {
        return mPreviewPropertyName;
    }

    public static class Builder {
        private ShareOpenGraphAction mAction;
        private String mPreviewPropertyName;

        public Builder setAction(ShareOpenGraphAction action) {
            mAction = action;
            return this;
        }

        public Builder setPreviewPropertyName(String previewPropertyName) {
            mPreviewPropertyName = previewPropertyName;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
