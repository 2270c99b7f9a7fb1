package com.velsavio.nativeJNI;

/**
 * Calls into the native engine from the renderer.
 */
public class CocoJNI {
    public static native void Mrun();

    public static native void MsetIsRetina(int isRetina);
}
