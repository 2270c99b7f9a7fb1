/*
 * Tests MediaPlayerWrapper's loading, control and lifecycle and AudioHelper's duration lookup on
 * Robolectric's media player shadow. Before each test the wrapper's static id counter and player
 * map are reset by reflection, every media source is given the duration held in dur, and a
 * one-byte f.ogg is written to the app's files so the files storage has one real sound. Load
 * results are read back from the engine's nativeOnSoundLoaded calls, and sh reaches the shadow of
 * the player kept under an id.
 */
package com.velsavio.audio;

import static com.velsavio.audio.MediaPlayerWrapper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import com.velsavio.StartedApp;
import com.velsavio.filesystem.FileManager;

import engine.Engine;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@Config(shadows = AudioTest.SP.class)
public class AudioTest extends StartedApp {
    static final int A = FileManager.STORAGE_TYPE_ASSETS, F = FileManager.STORAGE_TYPE_FILES;
    static int dur;

    @Implements(MediaPlayer.class)
    public static class SP extends ShadowMediaPlayer {
        /**
         * The last PlaybackParams set on any player, kept so the test can read pitch, speed and
         * fallback mode.
         */
        static PlaybackParams pp;

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            pp = p;
        }
    }

    @Before
    public void reset() throws Exception {
        setStatic(MediaPlayerWrapper.class, "mediaPlayerLastId", 0);
        players().clear();
        dur = 500;
        // The lambda reads dur on each query, so lowering it later changes the duration of sources
        // queried after that; the second argument is a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(dur, 0));
        try (FileOutputStream o = activity.openFileOutput("f.ogg", 0)) {
            o.write(1);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, MediaPlayer> players() throws Exception {
        Field f = MediaPlayerWrapper.class.getDeclaredField("mediaPlayers");
        f.setAccessible(true);
        return (Map<Integer, MediaPlayer>) f.get(null);
    }

    static ShadowMediaPlayer sh(int id) throws Exception {
        return shadowOf(players().get(id));
    }

    static String got() {
        return Arrays.deepToString(Engine.calls("nativeOnSoundLoaded").toArray());
    }

    @Test
    public void load() throws Exception {
        MediaPlayerWrapper.load(A, "s.ogg");
        MediaPlayerWrapper.load(F, "no.ogg");
        MediaPlayerWrapper.load(F, "f.ogg");
        // A missing file is reported at once with id -1 and false, while good files report only
        // once the looper runs; the failed load still takes id 2, so f.ogg gets 3.
        assertEquals("[[1, no.ogg, -1, false]]", got());
        idle();
        assertEquals("[[1, no.ogg, -1, false], [0, s.ogg, 1, true], [1, f.ogg, 3, true]]", got());
        assertEquals("[1, 3]", players().keySet().toString());
    }

    @Test
    public void loadError() throws Exception {
        MediaPlayerWrapper.load(A, "s.ogg");
        // An error before preparation finishes reports failure and drops the player; an error
        // after a successful load reports nothing more and player 2 stays.
        sh(1).invokeErrorListener(1, 2);
        idle();
        MediaPlayerWrapper.load(A, "s.ogg");
        idle();
        sh(2).invokeErrorListener(1, 2);
        assertEquals("[[0, s.ogg, -1, false], [0, s.ogg, 2, true]]", got());
        assertEquals("[2]", players().keySet().toString());
    }

    @Test
    public void control() throws Exception {
        MediaPlayerWrapper.load(A, "s.ogg");
        idle();
        ShadowMediaPlayer s = sh(1);
        start(1);
        assertEquals(STARTED, s.getState());
        pause(1);
        assertEquals(PAUSED, s.getState());
        resume(1);
        // With false the player keeps playing after the seek; with true it stays paused. The seeks
        // finish asynchronously, hence the idle before each check.
        seek(1, 200, false);
        idle();
        assertEquals(STARTED, s.getState());
        assertEquals(200, s.getCurrentPositionRaw());
        seek(1, 300, true);
        idle();
        assertEquals(PAUSED, s.getState());
        assertEquals(300, s.getCurrentPositionRaw());
        setVolume(1, .2f, .4f);
        setLooping(1, true);
        setPlaybackParams(1, 1.5f, 2f);
        assertEquals(.4f, s.getRightVolume(), 0);
        assertTrue(players().get(1).isLooping());
        assertEquals("1.5 2.0 " + PlaybackParams.AUDIO_FALLBACK_MODE_MUTE, SP.pp.getPitch() + " " + SP.pp.getSpeed() + " " + SP.pp.getAudioFallbackMode());
        unload(1);
        assertEquals(END, s.getState());
        // After unload each of the eight calls on the released id only logs under
        // MediaPlayerWrapper.
        ShadowLog.clear();
        start(1);
        pause(1);
        resume(1);
        seek(1, 0, true);
        setVolume(1, 0, 0);
        setLooping(1, false);
        setPlaybackParams(1, 1, 1);
        unload(1);
        assertEquals(8, ShadowLog.getLogsForTag("MediaPlayerWrapper").size());
    }

    @Test
    public void music() throws Exception {
        MediaPlayerWrapper.load(A, "s.ogg");
        idle();
        // While other music plays, start only leaves the player prepared; resume starts it anyway.
        shadowOf(activity.getSystemService(AudioManager.class)).setIsMusicActive(true);
        start(1);
        assertEquals(PREPARED, sh(1).getState());
        resume(1);
        assertEquals(STARTED, sh(1).getState());
    }

    @Test
    public void lifecycle() throws Exception {
        // Another test may have dropped Velsavio's listeners.
        setStatic(MediaPlayerWrapper.class, "initialized", false);
        // init hooks the wrapper into the activity's lifecycle: a pause stops what plays, and
        // resume restarts only what was playing, leaving player 2 and later player 1 paused as the
        // game left them.
        init();
        MediaPlayerWrapper.load(A, "s.ogg");
        MediaPlayerWrapper.load(F, "f.ogg");
        idle();
        start(1);
        start(2);
        pause(2);
        controller.pause();
        assertEquals(PAUSED, sh(1).getState());
        controller.resume();
        assertEquals(STARTED, sh(1).getState());
        assertEquals(PAUSED, sh(2).getState());
        pause(1);
        controller.pause().resume();
        assertEquals(PAUSED, sh(1).getState());
    }

    @Test
    public void duration() {
        assertEquals(500, AudioHelper.getSoundDuration(A, "s.ogg"));
        assertEquals(-1, AudioHelper.getSoundDuration(F, "no.ogg"));
        dur = 0;
        // A zero duration is reported as -1, as a missing file is.
        assertEquals(-1, AudioHelper.getSoundDuration(A, "s.ogg"));
    }
}
