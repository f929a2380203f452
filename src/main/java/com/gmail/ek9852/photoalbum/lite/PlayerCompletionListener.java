package com.gmail.ek9852.photoalbum.lite;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Completion listener class, providing support for gapless playback
 */
class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    final MultiPlayer multiPlayer;

    /**
     * Constructs the completion listener
     *
     * @param multiPlayer media player
     */
    PlayerCompletionListener(MultiPlayer multiPlayer) {
        this.multiPlayer = multiPlayer;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // On a chained hand-off, the finished player is released and the prepared next one becomes
        // current. The following track is queued on the GL thread through queueEvent. Any other
        // completion, with no next player or from a stale player, triggers a full restart.
        if (player == multiPlayer.currentPlayer
                && multiPlayer.nextPlayer != null) {
            // we are now playing the next song, queue the one after it
            multiPlayer.currentPlayer.release();
            multiPlayer.currentPlayer = multiPlayer.nextPlayer;
            multiPlayer.nextPlayer = null;
            Log.i("PhotoAlbumMusicPlayer", "playing " + multiPlayer.musicPlayer.queuedTrack);
            multiPlayer.musicPlayer.glView
                    .queueEvent(multiPlayer.musicPlayer.nextTrackRunnable);
            return;
        }
        // Something went wrong, reset and start over
        multiPlayer.musicPlayer.glView
                .queueEvent(multiPlayer.musicPlayer.restartRunnable);
    }
}
