/*
 * Stand-in for the Facebook SDK's ShareApi: shares without a screen, as the logged in user. With
 * no current access token it reports an error; with one it reports success (no post id, as
 * nothing is sent anywhere).
 */
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

public final class ShareApi {
    private ShareApi() {
    }

    public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        if (AccessToken.getCurrentAccessToken() == null) {
            callback.onError(new FacebookException("Sharing through the API needs a logged in user"));
        } else {
            callback.onSuccess(new Sharer.Result());
        }
    }
}
