/*
 * Stand-in for the Facebook SDK's AppInviteDialog: starts the Facebook app's invite screen with
 * the content (see FacebookDialog). It can show only where an activity on the device handles the
 * invite intent.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialog<AppInviteDialog.Result> {
    private static final int REQUEST_CODE = 64209;
    private static final String ACTION_APP_INVITE = "com.facebook.platform.action.APP_INVITE";

    /**
     * An invite that was sent.
     */
    public static final class Result {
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
        return new Result();
    }

    private static Intent inviteIntent() {
        return new Intent(ACTION_APP_INVITE).setPackage(FACEBOOK_APP);
    }
}
