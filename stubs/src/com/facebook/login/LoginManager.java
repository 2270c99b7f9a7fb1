/*
 * Stand-in for the Facebook SDK's LoginManager. A login starts the Facebook app's login screen
 * with startActivityForResult; the screen's result comes back through the CallbackManager the
 * callback was registered with. An "error_message" extra gives onError with a
 * FacebookAuthorizationException; otherwise RESULT_OK gives onSuccess with an AccessToken made
 * from the "access_token", "user_id" and "granted_permissions" extras, which becomes current,
 * and any other result gives onCancel. Logging out drops the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every login starts the Facebook app's login screen, whatever the LoginBehavior, which only
 * travels along as an extra; the SDK can instead fall back to a web login, and here a device
 * without that app makes startActivityForResult throw ActivityNotFoundException.
 */
public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final String ACTION_LOGIN = "com.facebook.platform.action.LOGIN";
    private static final String FACEBOOK_APP = "com.facebook.katana";

    private static final LoginManager sInstance = new LoginManager();

    private LoginBehavior mLoginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    public synchronized void setLoginBehavior(LoginBehavior loginBehavior) {
        mLoginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
            }
        });
    }

    /**
     * Nothing here checks the permissions, unlike the SDK, which throws a FacebookException when a
     * publish permission is asked for as read.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "read");
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "publish");
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions, String permissionType) {
        Intent intent = new Intent(ACTION_LOGIN)
                .setPackage(FACEBOOK_APP)
                .putExtra("app_id", FacebookSdk.getApplicationId())
                .putExtra("permission_type", permissionType)
                .putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        synchronized (this) {
            intent.putExtra("login_behavior", mLoginBehavior.name());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra("error_message");
        if (error != null) {
            callback.onError(new FacebookAuthorizationException(error));
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (token == null) {
            callback.onError(new FacebookAuthorizationException("The login returned no access token"));
            return;
        }
        List<String> granted = data.getStringArrayListExtra("granted_permissions");
        Set<String> permissions = granted == null ? new HashSet<String>() : new HashSet<String>(granted);
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), data.getStringExtra("user_id"), permissions);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken, accessToken.getPermissions()));
    }
}
