/*
 * Drives Facebook login for native code. login sets the login behavior on the shared LoginManager,
 * registers a result callback with the CallbackManager from Manager, and starts a read or publish
 * permission request from the current activity. The callback later reports success, cancel or
 * error to native methods after re-posting to the Main threading context. The two public login
 * methods differ only in the permission type they pass, and the token and logout methods pass
 * straight through to the SDK.
 */
package com.velsavio.facebook;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.Set;

public class LoginModule extends AbstractActivityListener {
    /**
     * Selects which LoginManager entry point login calls.
     */
    private enum PermissionType {
        Read,
        Publish
    }

    private static void login(final Set<String> permissions, final LoginBehavior loginBehavior, final PermissionType permissionType) {
        // The behavior is set on the LoginManager singleton, so it also stays in effect for later
        // logins until another call changes it.
        LoginManager.getInstance().setLoginBehavior(loginBehavior);

        LoginManager.getInstance().registerCallback(Manager.getCallbackManager(),
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                            @Override
                            public void run() {
                                nativeOnSuccess(loginResult);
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
                    public void onError(final FacebookException exception) {
                        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                            @Override
                            public void run() {
                                // On an authorization error, drop the current session if one exists
                                if (exception instanceof FacebookAuthorizationException) {
                                    // logOut runs only when a token exists, and nativeOnError
                                    // follows with the exception's message in every case.
                                    if (AccessToken.getCurrentAccessToken() != null) {
                                        LoginManager.getInstance().logOut();
                                    }
                                }
                                nativeOnError(exception.getMessage());
                            }
                        });
                    }
                });
        // The callback is registered before the login starts, so it is already in place when the
        // result returns through Manager's activity result forwarding.
        if (permissionType == PermissionType.Read) {
            LoginManager.getInstance().logInWithReadPermissions(Velsavio.getActivity(), permissions);
        } else if (permissionType == PermissionType.Publish) {
            LoginManager.getInstance().logInWithPublishPermissions(Velsavio.getActivity(), permissions);
        }
    }

    public static void loginWithReadPermissions(Set<String> permissions, LoginBehavior loginBehavior) {
        login(permissions, loginBehavior, PermissionType.Read);
    }

    public static void loginWithPublishPermissions(Set<String> permissions, LoginBehavior loginBehavior) {
        login(permissions, loginBehavior, PermissionType.Publish);
    }

    public static AccessToken currentAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    /**
     * Replaces the SDK's current token, and currentAccessToken returns the new value afterwards.
     */
    public static void setAccessToken(AccessToken token) {
        AccessToken.setCurrentAccessToken(token);
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    public static native void nativeOnCancel();
    public static native void nativeOnError(String error);
    public static native void nativeOnSuccess(LoginResult loginResult);
}
