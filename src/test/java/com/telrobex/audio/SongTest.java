/*
 * Tests Song, a player for one track, against ShadowMediaPlayer: starting with volume and looping,
 * muting on pause and restoring on resume, and releasing both the playing player and one still
 * preparing on destroy.
 */
package com.telrobex.audio;

import android.media.MediaPlayer;
import android.os.Looper;

import com.telrobex.app.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongTest {
    Song song;

    @Before
    public void start() {
        // Every data source reports 1000 ms length and a 10 ms preparation delay, so asynchronous
        // prepares finish within one idle call.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        song = new Song(Robolectric.buildActivity(GameActivity.class).setup().get());
    }

    private static void idle() {
        // 20 ms covers the 10 ms preparation delay set in start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    @Test
    public void playsAnAssetSongWithVolumeAndLoop() {
        song.playNew("rez/song.wav", 0.5f, true);
        // True straight away, before the prepare has finished.
        assertTrue(song.isPlaying());
        idle();
        ShadowMediaPlayer player = shadowOf(song.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        assertTrue(song.player.isLooping());
        assertTrue(song.isPlaying());

        song.setVolume(0.8f);
        // Pausing drops the volume to 0, yet the 0.8 set just before is kept and restored by
        // onResume.
        song.onPause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertFalse(song.isPlaying());
        song.onResume();
        assertEquals(0.8f, player.getLeftVolume(), 0f);
        assertTrue(song.isPlaying());

        // After the player is stopped directly, onPause releases it and clears the field rather
        // than pausing it.
        song.player.stop();
        song.onPause();
        assertNull(song.player);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void destroyReleasesThePlayerAndALatePrepare() {
        song.playNew("rez/song.wav", 1f, false);
        idle();
        MediaPlayer playing = song.player;
        // A second playNew while one plays leaves the new player in loadingPlayer; destroy
        // releases the playing one at once and the loading one once its prepare completes.
        song.playNew("rez/song.wav", 1f, false);
        MediaPlayer loading = song.loadingPlayer;
        song.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loading).getState());
        assertFalse(song.isPlaying());
    }
}
