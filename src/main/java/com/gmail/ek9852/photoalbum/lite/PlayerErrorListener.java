/*
 * Handles errors from the multiplayer's media players. Only a died media server is recovered, by
 * swapping in a fresh current player and queueing a restart on the GL thread; any other error is
 * only logged.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.media.MediaPlayer;
import android.util.Log;

class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    final MultiPlayer multiPlayer;

    PlayerErrorListener(MultiPlayer multiPlayer) {
        this.multiPlayer = multiPlayer;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                // The replacement player has no data source, so prepared must read false until one
                // is set again.
                multiPlayer.prepared = false;
                multiPlayer.currentPlayer.release();
                multiPlayer.currentPlayer = new GaplessMediaPlayer();
                multiPlayer.musicPlayer.glView
                        .queueEvent(multiPlayer.musicPlayer.restartRunnable);
                return true;
            default:
                Log.d("MultiPlayer", "Error: " + what + "," + extra);
                break;
        }
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call the
        // completion listener.
        return false;
    }
}
