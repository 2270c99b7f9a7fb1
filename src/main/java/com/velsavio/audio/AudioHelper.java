/*
 * Measures a sound's length in milliseconds by loading it into a throwaway MediaPlayer, preparing
 * it synchronously, reading its duration and releasing it. The result is -1 when the length is
 * unknown or any step fails.
 */
package com.velsavio.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.velsavio.filesystem.FileManager;

public class AudioHelper {
    private static final String TAG = "AudioHelper";

    private static void safeRelease(MediaPlayer mp) {
        if (mp != null) {
            try {
                mp.release();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    public static int getSoundDuration(int relativeTo, String path) {
        MediaPlayer mp = null;
        int durationMillis = -1;
        try {
            AssetFileDescriptor afd = FileManager.getAssetFileDescriptor(relativeTo, path);
            mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.prepare();
            durationMillis = mp.getDuration();

            // A prepared source with no known length gives zero or a negative value, so both
            // become the same -1 that failures return.
            if (durationMillis <= 0) {
                durationMillis = -1;
            }

        } catch (Exception e) {
            // Ignore, duration is already -1
        } finally {
            safeRelease(mp);
        }

        return durationMillis;
    }
}
