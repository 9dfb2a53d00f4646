/*
 * Plays one music track from the app's assets through MediaPlayer. playNew prepares a new player
 * asynchronously as loadingPlayer. onPrepared then promotes it to player and starts it with the
 * remembered volume and looping. onPause mutes and pauses the track, onResume restores the volume
 * and restarts it, and destroy stops a pending load from being promoted.
 */
package com.telrobex.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.telrobex.JniApp;
import com.telrobex.app.GameActivity;

public class Song implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    GameActivity activity = null;
    MediaPlayer player = null;
    MediaPlayer loadingPlayer = null;
    /**
     * Volume to reapply when a pending player finishes preparing and when resuming after onPause.
     * It is kept even while no player exists.
     */
    float lastVolume = 0.0f;
    boolean loop = false;
    /**
     * Once this is set, onPrepared releases a pending player instead of starting it.
     */
    boolean destroyed = false;


    public Song(GameActivity activity) {
        this.activity = activity;
    }


    public void playNew(String filename, float volume, boolean loop) {
        loadingPlayer = new MediaPlayer();
        loadingPlayer.setOnPreparedListener(this);
        loadingPlayer.setOnErrorListener(this);
        lastVolume = volume;
        this.loop = loop;

        try
        {
            AssetFileDescriptor file = activity.getAssets().openFd(filename);
            loadingPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // Returns at once; playback only begins in onPrepared.
            loadingPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            JniApp.warn("Exception in Song.playNewSong: " + e.toString());
        }
    }



    public void destroy() {
        destroyed = true;
        if (player != null) {
            player.release();
            player = null;
        }
    }


    public void setVolume(float volume) {
        if (player != null)
            player.setVolume(volume, volume);
        lastVolume = volume;
    }


    public boolean isPlaying() {
        // A track that is still preparing counts as playing.
        if (loadingPlayer != null)
            return true;
        if (player != null)
            return player.isPlaying();
        return false;
    }


    public void onPause() {
        try
        {
            // release MP if it's not playing anymore
            if (player != null && player.isPlaying() == false)
            {
                player.release();
                player = null;
            }
            // pause and set volume to 0 if it's still playing
            if (player != null)
            {
                // Volume is zeroed before pausing, and onResume restores lastVolume before calling
                // start.
                player.setVolume(0.0f, 0.0f);
                player.pause();
            }
        }
        catch (Exception e)
        {
            JniApp.warn("Exception in Song.onPause: " + e.toString());
        }
    }


    public void onResume() {
        try
        {
            if (player != null)
            {
                player.setVolume(lastVolume, lastVolume);
                player.start();
            }
        }
        catch (Exception e)
        {
            JniApp.warn("Exception in Song.onResume: " + e.toString());
        }
    }


    public void onPrepared(MediaPlayer mp) {
        if (destroyed && loadingPlayer != null) {
            loadingPlayer.release();
            loadingPlayer = null;
        }
        // Comparing with loadingPlayer drops callbacks from an older player that a later playNew
        // replaced, so only the newest request starts. For example, with two quick playNew calls,
        // the first player's onPrepared sees mp != loadingPlayer and is ignored.
        if (destroyed == false && mp == loadingPlayer) {
            player = mp;
            loadingPlayer = null;
            player.setVolume(lastVolume, lastVolume);
            player.setLooping(loop);
            player.start();
        }
    }


    public boolean onError(MediaPlayer mp, int what, int extra) {
        JniApp.warn("MediaPlayer.onError called. what: " + what + ", extra: " + extra);
        // Resetting returns the failed player to its idle state. Returning false reports the error
        // as not handled.
        mp.reset();
        return false;
    }
}
