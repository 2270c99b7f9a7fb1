/*
 * Stand-in for the Facebook SDK's MessageDialog: starts Messenger's share screen with the content
 * (see FacebookDialog).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class MessageDialog extends FacebookDialog<Sharer.Result> {
    private static final int REQUEST_CODE = 64208;
    private static final String ACTION_MESSAGE = "com.facebook.platform.action.MESSAGE";
    private static final String MESSENGER_APP = "com.facebook.orca";

    public MessageDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    /**
     * Unlike the SDK, this does not check that Messenger can show the content, so starting it
     * throws without Messenger.
     */
    public void show(ShareContent content) {
        start(putContent(new Intent(ACTION_MESSAGE).setPackage(MESSENGER_APP), content));
    }

    @Override
    Sharer.Result createResult(Intent data) {
        return new Sharer.Result();
    }
}
