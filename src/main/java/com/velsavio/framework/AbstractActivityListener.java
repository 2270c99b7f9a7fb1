package com.velsavio.framework;

import android.content.Intent;

/**
 * Receives the activity's lifecycle and results once added with Velsavio.addListener. Each call
 * does nothing unless overridden.
 */
public abstract class AbstractActivityListener {
    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
