package com.velsavio.platform;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velsavio.framework.ThreadingContext;
import com.velsavio.framework.Velsavio;
import com.velsavio.nativeJNI.ClearRenderer;
import com.velsavio.nativeJNI.GLSurfaceViewProfile;

/**
 * Builds the activity's content: a RelativeLayout holding the GL view, covered by a plain
 * placeholder until the first frame has been drawn.
 */
public class MCViewManager {
    /**
     * The display's width in pixels, set at start.
     */
    public static int displayWidth = 0;

    private static View sPlaceholder = null;

    public static GLSurfaceViewProfile setContent(Activity activity) {
        displayWidth = activity.getResources().getDisplayMetrics().widthPixels;

        ClearRenderer renderer = new ClearRenderer();
        Velsavio.setRenderer(renderer);

        RelativeLayout layout = new RelativeLayout(activity);
        GLSurfaceViewProfile glView = new GLSurfaceViewProfile(activity, renderer);
        layout.addView(glView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        sPlaceholder = new View(activity);
        sPlaceholder.setBackgroundColor(Color.BLACK);
        layout.addView(sPlaceholder, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        activity.setContentView(layout);
        return glView;
    }

    /**
     * Called from the GL thread after the first frame; the placeholder is removed on the UI
     * thread.
     */
    public static void setContentToGl() {
        final View placeholder = sPlaceholder;
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                if (placeholder != null && placeholder.getParent() != null) {
                    ((ViewGroup) placeholder.getParent()).removeView(placeholder);
                }
            }
        });
    }
}
