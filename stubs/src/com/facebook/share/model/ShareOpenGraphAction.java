/*
 * Stand-in for the Facebook SDK's ShareOpenGraphAction: an Open Graph action, of which the native
 * engine sets the action type.
 */
package com.facebook.share.model;

public class ShareOpenGraphAction {
    private final String mActionType;

    private ShareOpenGraphAction(Builder builder) {
        mActionType = builder.mActionType;
    }

    public String getActionType() {
        return mActionType;
    }

    public static class Builder {
        private String mActionType;

        public Builder setActionType(String actionType) {
            mActionType = actionType;
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
