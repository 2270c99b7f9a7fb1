/*
 * Stand-in for the Facebook SDK's ShareDialog: starts the Facebook app's share screen with the
 * content and mode (see FacebookDialog).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialog<Sharer.Result> {
    private static final int REQUEST_CODE = 64207;
    private static final String ACTION_SHARE = "com.facebook.platform.action.SHARE";

    public enum Mode {
        AUTOMATIC
    }

    public ShareDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    public void show(ShareContent content, Mode mode) {
        Intent intent = new Intent(ACTION_SHARE)
                .setPackage(FACEBOOK_APP)
                .putExtra("mode", mode.name());
        start(putContent(intent, content));
    }

    @Override
    Sharer.Result createResult(Intent data) {
        return new Sharer.Result();
    }
}
