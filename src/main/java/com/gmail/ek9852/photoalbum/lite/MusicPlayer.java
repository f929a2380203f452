package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * Music player class for playing background music for photo album
 */
class MusicPlayer {
    /**
     * GL view
     */
    GLSurfaceView glView;
    /**
     * Media player
     */
    MultiPlayer player;
    /**
     * Flag whether music should be playing
     */
    boolean playing = false;
    private MusicProvider trackSource;
    /**
     * The track queued to play after the current one
     */
    Uri queuedTrack;
    /**
     * Runnable to queue the following track after a track change
     */
    Runnable nextTrackRunnable = new NextTrackRunnable(this);
    /**
     * Reset track end runnable
     */
    Runnable restartRunnable = new RestartRunnable(this);
    /**
     * Context for music player
     */
    Context context;

    /**
     * Constructs the music player
     *
     * @param context the context
     * @param glView  the GL view
     */
    MusicPlayer(Context context, GLSurfaceView glView) {
        // The source must be prepared before prepareNextTrack, which draws the first URI from it.
        trackSource = new MusicProvider(context);
        trackSource.prepare();
        this.glView = glView;
        this.context = context;
        player = new MultiPlayer(this);
        // Playback starts only if the first track prepared. Otherwise playing stays false and
        // nothing sounds until play() is called.
        if (prepareNextTrack()) {
            playing = true;
            player.start();
        }
    }

    /**
     * Gets the URI of the next music track, restarting the track list when
     * it is exhausted
     *
     * @return URI of the next track, or null if there is none
     */
    private Uri getNextUri() {
        Uri track = trackSource.nextUri();
        if (track == null) {
            trackSource.close();
            // An exhausted list is closed and reopened, so the tracks loop. If reopening yields
            // nothing, null is returned.
            if (trackSource.prepare()) {
                track = trackSource.nextUri();
            } else {
                // no next track!!!
                track = null;
            }
        }
        return track;
    }

    /**
     * Sets the next track to play
     */
    final void setNextTrack() {
        Uri track = getNextUri();
        queuedTrack = track;
        if (track != null) {
            player.setNextDataSource(track);
        }
        else {
            // A null track still clears any previously queued follow-on player.
            player.setNextDataSource(null);
        }
    }

    /**
     * Prepare the next track for music player
     *
     * @return true is prepared successfully
     */
    final boolean prepareNextTrack() {
        // On success this consumes two URIs, one for the current player and one queued as the next
        // player.
        boolean result = false;
        Uri track = getNextUri();
        if (track != null) {
            player.setDataSource(track);
            if (player.isPrepared()) {
                Log.i("PhotoAlbumMusicPlayer", "playing " + track);
                setNextTrack();
                result = true;
            } else {
                Log.e("PhotoAlbumMusicPlayer", "music set data source failed");
            }
        } else {
            Log.e("PhotoAlbumMusicPlayer", "music getNextUri = null");
        }
        return result;
    }

    /**
     * Play the music
     */
    public void play() {
        playing = true;
        try {
            player.start();
        } catch (Exception e) {
            // If starting fails, the player is reset and prepared with the next track. A second
            // failure is ignored, and playing stays true.
            player.reset();
            if (prepareNextTrack()) {
                try {
                    player.start();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Set playback volume
     *
     * @param playbackVolume new playback volume
     */
    public void setVolume(float playbackVolume) {
        player.setVolume(playbackVolume);
    }

    /**
     * Pause the music
     */
    public void pause() {
        // Cleared first so queued tick runnables stop queuing further tracks.
        playing = false;
        try {
            player.pause();
        } catch (Exception ignore) {
        }
    }

    /**
     * Stop playing music
     */
    public void stop() {
        playing = false;
        try {
            // Exceptions from reset are swallowed so the track source is always closed.
            player.reset();
        } catch (Exception ignore) {
        }
        trackSource.close();
    }
}
