/*
 * Stand-in for the Facebook SDK's CallbackManager: the activity hands it the results of the
 * Facebook screens it started, and it passes each one to the callback registered for that
 * screen's request code (a later registration for the same code replaces the earlier one).
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    /**
     * What a login or dialog registers to read the result of the screen it starts.
     */
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Callback> mCallbacks = new HashMap<Integer, Callback>();

    public synchronized void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    /**
     * False when no callback is registered for the request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = mCallbacks.get(requestCode);
        }
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
