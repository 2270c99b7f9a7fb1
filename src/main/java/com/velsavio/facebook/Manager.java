/*
 * Holds one lazily created Facebook SDK setup shared by the login, share and invite modules. The
 * first getInstance call registers it as an activity listener, creates the CallbackManager that
 * their callbacks register with, and queues SDK initialization on the Android UI context. Activity
 * results are then forwarded to that CallbackManager so the SDK can deliver outcomes.
 */
package com.velsavio.facebook;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class Manager extends AbstractActivityListener {
    /**
     * The volatile field together with the double check in getInstance lets later calls skip the
     * lock, while the constructor runs at most once.
     */
    private static volatile Manager _instance = null;

    private CallbackManager _callbackManager;

    private static Manager getInstance() {
        if (_instance == null) {
            synchronized (Manager.class) {
                if (_instance == null) {
                    _instance = new Manager();
                }
            }
        }
        return _instance;
    }

    Manager() {
        Velsavio.addListener(this);
        _callbackManager = CallbackManager.Factory.create();

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                FacebookSdk.sdkInitialize(Velsavio.getActivity().getApplicationContext());
                FacebookSdk.setLegacyTokenUpgradeSupported(true);
                AppEventsLogger.activateApp(Velsavio.getActivity().getApplication());
                FacebookSdk.setGraphApiVersion("v2.6");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This forwarding is how dialog and login results reach the callbacks registered with this
        // CallbackManager.
        _callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static void initFacebookSDK() {
        // Called only for its side effect of creating the instance, which queues SDK
        // initialization.
        getInstance();
    }

    public static void setAppId(final String appId) {
        // Make sure the SDK initialization is queued before setting the app id
        initFacebookSDK();
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                FacebookSdk.setApplicationId(appId);
            }
        });
    }

    public static CallbackManager getCallbackManager() {
        return getInstance()._callbackManager;
    }
}
