package com.gmail.ek9852.photoalbum.lite;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Support class for playing multiple tracks gaplessly
 */
class MultiPlayer {
    /**
     * currentPlayer is the one producing sound. nextPlayer, when non-null, is prepared and chained
     * to it for a gapless hand-off.
     */
    GaplessMediaPlayer currentPlayer;
    GaplessMediaPlayer nextPlayer;
    final MusicPlayer musicPlayer;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener errorListener;
    /**
     * True only after setDataSource prepared currentPlayer. Cleared by reset and by server-died
     * errors.
     */
    boolean prepared;

    /**
     * Constructs the multiplayer
     *
     * @param musicPlayer the music player
     */
    public MultiPlayer(MusicPlayer musicPlayer) {
        super();
        this.musicPlayer = musicPlayer;
        currentPlayer = new GaplessMediaPlayer();
        prepared = false;
        completionListener = new PlayerCompletionListener(this);
        errorListener = new PlayerErrorListener(this);
    }

    /**
     * Sets the audio source for a media player
     *
     * @param player     media player to set audio data source
     * @param dataSource data source for the audio
     * @return result
     */
    private boolean prepareDataSource(MediaPlayer player, Uri dataSource) {
        // Only IOException and IllegalArgumentException map to false. Other exceptions reach the
        // caller. Listeners are attached only after prepare succeeds, so a failed player has none.
        // prepare() blocks the calling thread.
        try {
            player.reset();
            player.setOnPreparedListener(null);
            player.setDataSource(musicPlayer.context, dataSource);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        return true;
    }

    /**
     * Sets the volume
     *
     * @param vol the volume
     */
    public void setVolume(float vol) {
        currentPlayer.setVolume(vol, vol);
    }

    /**
     * Set data source for the music player
     *
     * @param uri URI of audio data
     */
    public void setDataSource(Uri uri) {
        // A newly prepared current track drops any queued next player, which was chained to the
        // previous source.
        prepared = prepareDataSource(currentPlayer, uri);
        if (prepared) {
            setNextDataSource(null);
        }
    }

    /**
     * Whether the player is prepared
     *
     * @return whether is prepared
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Starts playing
     */
    public void start() {
        currentPlayer.start();
    }

    /**
     * Sets next data source
     *
     * @param uri URI of data source
     */
    public void setNextDataSource(Uri uri) {
        // Unchaining first means currentPlayer never points at a player that is about to be
        // released.
        currentPlayer.setNextMediaPlayer(null);
        if (nextPlayer != null) {
            nextPlayer.release();
            nextPlayer = null;
        }
        if (uri != null) {
            nextPlayer = new GaplessMediaPlayer();
            // The next player shares currentPlayer's audio session, so the chained track plays in
            // the same session.
            nextPlayer.setAudioSessionId(getAudioSessionId());
            if (prepareDataSource(nextPlayer, uri)) {
                currentPlayer.setNextMediaPlayer(nextPlayer);
            } else {
                // failed to open next, we'll transition the old fashioned way,
                // which will skip over errors
                nextPlayer.release();
                nextPlayer = null;
            }
        }
    }

    /**
     * Resets the media player
     */
    public void reset() {
        // Each step is guarded separately, so a failure on one, or a null nextPlayer, does not
        // stop the other from being cleared. The queued player is dropped, so it is released.
        try {
            currentPlayer.reset();
        } catch (Exception ignore) {
        }
        try {
            nextPlayer.release();
        } catch (Exception ignore) {
        }
        nextPlayer = null;
        prepared = false;
    }

    /**
     * Pauses player
     */
    public void pause() {
        currentPlayer.pause();
    }

    /**
     * Gets audio session ID
     *
     * @return audio session ID
     */
    public int getAudioSessionId() {
        return currentPlayer.getAudioSessionId();
    }
}
