/*
 * Shares links and Open Graph stories through Facebook's share dialog, Messenger's message dialog
 * or the direct ShareApi, and builds photo objects from PNG bytes. Dialog results come back
 * through the shared CallbackManager from Manager. Every callback here re-posts success, cancel or
 * error to the Main threading context before calling the native methods, so native code gets the
 * same three outcomes whichever path was used.
 */
package com.velsavio.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class ShareModule extends AbstractActivityListener {

    public static void shareLinkContent(String contentUrl, String hashTag) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl));
        // An empty hashTag attaches no hashtag, and a null one throws here before any dialog is
        // created.
        if (!hashTag.isEmpty()) {
            builder.setShareHashtag(new ShareHashtag.Builder()
                    .setHashtag(hashTag)
                    .build());
        }
        ShareLinkContent content = builder.build();

        ShareDialog shareDialog = new ShareDialog(Velsavio.getActivity());
        shareDialog.registerCallback(Manager.getCallbackManager(), createFacebookCallback());
        // AUTOMATIC lets the SDK choose how the dialog is presented on this device.
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    public static void shareToMessenger(String contentUrl) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl))
                .build();
        MessageDialog messageDialog = new MessageDialog(Velsavio.getActivity());
        messageDialog.registerCallback(Manager.getCallbackManager(), createFacebookCallback());
        messageDialog.show(content);
    }

    /**
     * Each call returns a new callback, so every dialog gets its own instance, and
     * shareOpenGraphContent builds an identical one inline.
     */
    private static FacebookCallback<Sharer.Result> createFacebookCallback() {
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        nativeOnSuccess();
                    }
                });
            }

            @Override
            public void onCancel() {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        nativeOnCancel();
                    }
                });
            }

            @Override
            public void onError(final FacebookException error) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        nativeOnError(error.getMessage());
                    }
                });
            }
        };
    }

    public static void shareOpenGraphContent(ShareOpenGraphAction action, String previewPropertyName, boolean useShareApi) {
        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setAction(action)
                .setPreviewPropertyName(previewPropertyName)
                .build();

        FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        nativeOnSuccess();
                    }
                });
            }

            @Override
            public void onCancel() {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        nativeOnCancel();
                    }
                });
            }

            @Override
            public void onError(final FacebookException error) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        nativeOnError(error.getMessage());
                    }
                });
            }
        };

        // ShareApi posts without showing a dialog and reports straight to the callback, so it is
        // not registered with the CallbackManager. The dialog branch works the same way as
        // shareLinkContent.
        if (useShareApi) {
            ShareApi.share(content, callback);
        } else {
            ShareDialog shareDialog = new ShareDialog(Velsavio.getActivity());
            shareDialog.registerCallback(Manager.getCallbackManager(), callback);
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }

    public static SharePhoto createSharePhoto(byte[] pngImageAsByteArray, boolean userGenerated) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // A mutable bitmap is requested and the whole array is decoded. A null array throws at its
        // length, and bytes the decoder cannot read give a null bitmap that is passed on to the
        // builder.
        bitmapOptions.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(pngImageAsByteArray, 0, pngImageAsByteArray.length, bitmapOptions);

        return new SharePhoto.Builder()
                .setBitmap(bitmap)
                .setUserGenerated(userGenerated)
                .build();
    }

    /**
     * Within this class these are called only from runnables queued on the Main threading context.
     */
    public static native void nativeOnCancel();
    public static native void nativeOnError(String error);
    public static native void nativeOnSuccess();
}
