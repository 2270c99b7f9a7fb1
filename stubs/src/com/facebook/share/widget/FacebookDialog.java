/*
 * Part of the Facebook SDK's stand-in: what the share, message and app invite dialogs have in
 * common. A dialog starts a Facebook screen with startActivityForResult and its request code;
 * the screen's result comes back through the CallbackManager the callback was registered with.
 * An "error_message" extra gives onError, otherwise RESULT_OK gives onSuccess and any other
 * result onCancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphContent;

abstract class FacebookDialog<RESULT> {
    static final String FACEBOOK_APP = "com.facebook.katana";

    private final Activity mActivity;
    private final int mRequestCode;

    FacebookDialog(Activity activity, int requestCode) {
        mActivity = activity;
        mRequestCode = requestCode;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        callbackManager.registerCallback(mRequestCode, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra("error_message");
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(createResult(data));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * The result of a screen that returned RESULT_OK; data may be null.
     */
    abstract RESULT createResult(Intent data);

    void start(Intent intent) {
        mActivity.startActivityForResult(intent, mRequestCode);
    }

    /**
     * Puts what a link or Open Graph share holds into the screen's intent.
     */
    static Intent putContent(Intent intent, ShareContent content) {
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            intent.putExtra("link", String.valueOf(link.getContentUrl()));
            if (link.getShareHashtag() != null) {
                intent.putExtra("hashtag", link.getShareHashtag().getHashtag());
            }
        } else if (content instanceof ShareOpenGraphContent) {
            ShareOpenGraphContent openGraph = (ShareOpenGraphContent) content;
            if (openGraph.getAction() != null) {
                intent.putExtra("action_type", openGraph.getAction().getActionType());
            }
            intent.putExtra("preview_property_name", openGraph.getPreviewPropertyName());
        }
        return intent;
    }
}
