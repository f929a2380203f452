/*
 * Asks the MusicPlayer to queue its following track, checking the player's playing flag when it
 * runs rather than when it was made.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Queues the following track after the player moved on to the next one
 */
class NextTrackRunnable implements Runnable {
    final MusicPlayer player;

    /**
     * Constructs the runnable
     *
     * @param player the music player
     */
    NextTrackRunnable(MusicPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Skipped while paused or stopped, so no track is queued once playback was halted.
        if (player.playing) {
            player.setNextTrack();
        }
    }
}
