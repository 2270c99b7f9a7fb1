/*
 * Stand-in for the Facebook SDK's AppInviteDialog: starts the Facebook app's invite screen with
 * the content (see FacebookDialog). It can show only where an activity on the device handles the
 * invite intent.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialog<AppInviteDialog.Result> {
    private static final int REQUEST_CODE = 64209;
    private static final String ACTION_APP_INVITE = "com.facebook.platform.action.APP_INVITE";

    /**
     * The extras the invite screen returned (empty when none).
     */
    public static final class Result {
        private final Bundle mData;

        public Result(Bundle data) {
            mData = data;
        }

        public Bundle getData() {
            return mData;
        }
    }

    public AppInviteDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    /**
     * False until the SDK is initialised.
     */
    public static boolean canShow() {
        Context context = FacebookSdk.getApplicationContext();
        return context != null && !context.getPackageManager().queryIntentActivities(inviteIntent(), 0).isEmpty();
    }

    public void show(AppInviteContent content) {
        start(inviteIntent()
                .putExtra("app_link_url", content.getApplinkUrl())
                .putExtra("preview_image_url", content.getPreviewImageUrl())
                .putExtra("promotion_text", content.getPromotionText())
                .putExtra("promotion_code", content.getPromotionCode()));
    }

    @Override
    Result createResult(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        return new Result(extras == null ? new Bundle() : extras);
    }

    private static Intent inviteIntent() {
        return new Intent(ACTION_APP_INVITE).setPackage(FACEBOOK_APP);
    }
}
