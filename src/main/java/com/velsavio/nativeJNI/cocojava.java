package com.velsavio.nativeJNI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velsavio.framework.Velsavio;
import com.velsavio.platform.MCViewManager;

/**
 * The launcher activity. It hands itself to Velsavio, shows the GL view and passes its lifecycle
 * and activity results on to every listener.
 */
public class cocojava extends Activity {
    /**
     * Set by the game before the surface is created. Landscape games receive the wider side as the
     * width; retina is switched on for wide displays, or always with mONLY_RETINA.
     */
    public static boolean mINGAME_LANDSCAPE = false;
    public static boolean mHAS_RETINA = false;
    public static boolean mONLY_RETINA = false;

    private GLSurfaceViewProfile mGLView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Velsavio.setActivity(this);
        mGLView = MCViewManager.setContent(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
        Velsavio.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
        Velsavio.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Velsavio.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Velsavio.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Velsavio.onActivityResult(requestCode, resultCode, data);
    }
}
