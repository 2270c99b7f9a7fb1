/*
 * Plays sounds for native code with one Android MediaPlayer each. load registers a player under a
 * new id, prepares it asynchronously and reports the outcome through nativeOnSoundLoaded. After
 * that the id drives start, pause, seek, volume, looping and playback parameters until unload
 * releases the player. A listener registered in the static initializer pauses every playing player
 * when the activity pauses and restarts those players on resume. Control calls catch and log
 * exceptions instead of throwing, including the NullPointerException from an id that is not in the
 * map.
 */
package com.velsavio.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import com.velsavio.filesystem.FileManager;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one MediaPlayer per sound id. Ids come from a pre-incremented counter starting at 1, so
 * the -1 sent on failure never names a registered sound. The map is locked on itself for every
 * get, put, remove and walk.
 */
public class MediaPlayerWrapper {
    private static final String TAG = "MediaPlayerWrapper";
    /**
     * Set by the first init call, which the static initializer makes. Any later call only logs an
     * error, so the pause listener is registered at most once.
     */
    private static boolean initialized = false;
    private static int mediaPlayerLastId = 0;
    private static final Map<Integer, MediaPlayer> mediaPlayers = new HashMap<Integer, MediaPlayer>();

    static {
        init();
    }

    public static void init() {
        if (initialized) {
            Log.e(TAG, "Already initialized!");
        } else {
            initialized = true;
            Velsavio.addListener(new AbstractActivityListener() {
                // Holds only the players this listener paused, so players the caller had already
                // paused stay paused after resume.
                private List<MediaPlayer> toResume = new ArrayList<MediaPlayer>();

                @Override
                public void onPause() {
                    synchronized (mediaPlayers) {
                        for (MediaPlayer mediaPlayer : mediaPlayers.values()) {
                            if (mediaPlayer.isPlaying()) {
                                toResume.add(mediaPlayer);
                                mediaPlayer.pause();
                            }
                        }
                    }
                }

                @Override
                public void onResume() {
                    // Restarts the saved players and then clears the list, so a second onResume
                    // without a pause in between does nothing.
                    for (MediaPlayer mediaPlayer : toResume) {
                        mediaPlayer.start();
                    }
                    toResume.clear();
                }
            });
        }
    }

    public static void load(final int storageType, final String relativePath) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        final int soundId;
        boolean dataSourceSet = true;
        synchronized (mediaPlayers) {
            // The id is taken and the player stored in one locked step, so concurrent loads get
            // distinct ids and the listeners below can find the player by id.
            soundId = ++mediaPlayerLastId;
            mediaPlayers.put(soundId, mediaPlayer);
        }
        // Audio attributes are set only on API 21 or later, where this call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            );
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Both listeners are cleared once the player is prepared, so a later playback
                // error cannot unload a sound or report a failed load after success was already
                // reported.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                nativeOnSoundLoaded(storageType, relativePath, soundId, true);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int errorCode, int extra) {
                // An asynchronous preparation error removes and releases the player and then
                // reports -1, so native code is never handed the failed id.
                unload(soundId);
                nativeOnSoundLoaded(storageType, relativePath, -1, false);
                Log.e(TAG, "onError: Error (" + errorCode + "," + extra + ") when loading the sound: " + soundId + " path: " + relativePath);
                return false;
            }
        });

        try {
            AssetFileDescriptor afd = FileManager.getAssetFileDescriptor(storageType, relativePath);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // prepareAsync returns at once, and the outcome arrives later through one of the two
            // listeners above.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Loading sound caught an exception for path: " + relativePath + " - " + e.getMessage(), e);
            dataSourceSet = false;
        }
        // An exception from opening the asset, setting the source or starting preparation undoes
        // the registration and reports -1, the same as the asynchronous error path.
        if (!dataSourceSet) {
            unload(soundId);
            nativeOnSoundLoaded(storageType, relativePath, -1, false);
        }
    }

    public static void unload(int soundId) {
        MediaPlayer mediaPlayer;
        synchronized (mediaPlayers) {
            // Once the id is removed, later calls with it find no player and only log.
            mediaPlayer = mediaPlayers.remove(soundId);
        }
        try {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.release();
        } catch (Exception e) {
            Log.e(TAG, "Exception caught when unloading sound: " + soundId, e);
        }
    }

    public static boolean isBackgroundMusicPlaying() {
        return ((AudioManager) Velsavio.getActivity().getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
    }

    public static void start(int soundId) {
        // When other music is active, start returns silently and the sound does not play.
        if (isBackgroundMusicPlaying()) {
            return;
        }
        MediaPlayer mediaPlayer;
        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    public static void pause(int soundId) {
        MediaPlayer mediaPlayer;
        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }
        try {
            mediaPlayer.pause();
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    public static void resume(int soundId) {
        MediaPlayer mediaPlayer;
        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }
        try {
            // Unlike start, resume does not check for background music.
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    public static void seek(int soundId, int timeMs, boolean doPause) {
        MediaPlayer mediaPlayer;
        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }
        try {
            // Pausing before the seek moves the position without letting the sound keep playing
            // from the new point.
            if (doPause) {
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo(timeMs);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    public static void setVolume(int soundId, float left, float right) {
        MediaPlayer mediaPlayer;
        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }
        try {
            mediaPlayer.setVolume(left, right);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    public static void setLooping(int soundId, boolean looping) {
        MediaPlayer mediaPlayer;
        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }
        try {
            mediaPlayer.setLooping(looping);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    public static void setPlaybackParams(int soundId, float pitch, float speed) {
        MediaPlayer mediaPlayer;
        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }
        try {
            // PlaybackParams exists only from API 23, and on older devices this call does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams playbackParams = new PlaybackParams();
                // With mute fallback, a pitch or speed that cannot be rendered plays muted instead
                // of failing.
                playbackParams.setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_MUTE);
                playbackParams.setPitch(pitch);
                playbackParams.setSpeed(speed);
                mediaPlayer.setPlaybackParams(playbackParams);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    /**
     * soundId is the registered id on success and -1 on failure, and where and path echo the load
     * arguments.
     */
    private static native void nativeOnSoundLoaded(int where, String path, int soundId, boolean success);
}
