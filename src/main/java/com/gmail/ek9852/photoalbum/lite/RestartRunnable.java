/*
 * Recovers the MusicPlayer's player after an unexpected end: it resets it, restarts playback when
 * the next track prepares, and logs an error.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.util.Log;

class RestartRunnable implements Runnable {
    final MusicPlayer player;

    RestartRunnable(MusicPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Something went wrong, reset and start over
        player.player.reset();
        // The reset always happens. A new track is prepared and played only if music should still
        // be playing.
        if (player.playing && player.prepareNextTrack()) {
            player.play();
        }
        // Logged on every run, restarted or not.
        Log.e("PhotoAlbumMusicPlayer",
                "Unexpected end track, start again");
    }
}
