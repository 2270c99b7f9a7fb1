/*
 * Part of the native engine's stand-in (see Engine): records the natives of LoginModule.
 */
package engine;

import com.facebook.login.LoginResult;
import com.velsavio.facebook.LoginModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Only records each login outcome, in place of LoginModule's own method.
 */
@Implements(LoginModule.class)
public class ShadowLoginModule {
    @Implementation
    protected static void nativeOnCancel() {
        Engine.record("LoginModule.nativeOnCancel");
    }

    @Implementation
    protected static void nativeOnError(String error) {
        Engine.record("LoginModule.nativeOnError", error);
    }

    @Implementation
    protected static void nativeOnSuccess(LoginResult loginResult) {
        Engine.record("LoginModule.nativeOnSuccess", loginResult);
    }
}
