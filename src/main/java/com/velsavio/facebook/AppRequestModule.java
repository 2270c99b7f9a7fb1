/*
 * Shows the Facebook app invite dialog over the current activity and forwards its outcome to
 * native code. The dialog's callback is registered with the shared CallbackManager from Manager,
 * which receives the activity results the dialog produces. Each success, cancel or error is
 * re-posted to the Main threading context before the matching native method runs.
 */
package com.velsavio.facebook;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class AppRequestModule {

    public static void showAppInviteDialog(AppInviteContent content) {
        // A new dialog and callback are created on every call.
        AppInviteDialog appInviteDialog = new AppInviteDialog(Velsavio.getActivity());
        appInviteDialog.registerCallback(Manager.getCallbackManager(), new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        onNativeSuccess();
                    }
                });
            }

            @Override
            public void onCancel() {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        // A cancel is reported as a failure with cancelled set to true and a fixed
                        // message, while a real error passes false and the SDK's message.
                        onNativeFailure(true, "User Cancelled the dialog");
                    }
                });
            }

            @Override
            public void onError(final FacebookException error) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        onNativeFailure(false, error.getMessage());
                    }
                });
            }
        });
        appInviteDialog.show(content);
    }

    public static void showAppInviteDialog(String appLinkUrl, String previewImageUrl, String promotionText, String promotionCode) {
        AppInviteContent content = new AppInviteContent.Builder()
                .setApplinkUrl(appLinkUrl)
                .setPreviewImageUrl(previewImageUrl)
                .setPromotionDetails(promotionText, promotionCode)
                .build();
        // The four strings are packed into invite content and shown through the overload above.
        showAppInviteDialog(content);
    }

    public static boolean canShow() {
        return AppInviteDialog.canShow();
    }

    public static native void onNativeSuccess();
    public static native void onNativeFailure(boolean cancelled, String error);
}
