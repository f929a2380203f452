/*
 * Wraps MediaPlayer so that a following player can be chained on any platform. At construction it
 * uses reflection to check whether setNextMediaPlayer exists. If it does, chaining and completion
 * listeners pass straight to the platform. If not, the player listens to its own completion,
 * starts the stored next player itself, then forwards the event to the listener the caller
 * registered.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.media.MediaPlayer;
import android.os.SystemClock;

class GaplessMediaPlayer extends MediaPlayer implements
        MediaPlayer.OnCompletionListener {

    // If we need to use old methods
    private boolean legacyMode = true;

    // Used when setNextMediaPlayer is not available
    private MediaPlayer nextPlayer;
    private OnCompletionListener completionListener;

    public GaplessMediaPlayer() {
        try {
            // getMethod throws NoSuchMethodException when the platform lacks the method, and that
            // choice fixes the mode for this player's lifetime.
            MediaPlayer.class.getMethod("setNextMediaPlayer", MediaPlayer.class);
            legacyMode = false;
        } catch (NoSuchMethodException e) {
            legacyMode = true;
            // This goes to super, so the overridden setOnCompletionListener cannot replace it; a
            // caller's listener is kept in completionListener instead.
            super.setOnCompletionListener(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (nextPlayer != null) {
            // In legacy mode this waits 50 ms on the calling thread before starting the next
            // player.
            SystemClock.sleep(50);
            nextPlayer.start();
        }
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    @Override
    public void setNextMediaPlayer(MediaPlayer next) {
        if (legacyMode) {
            nextPlayer = next;
        } else {
            super.setNextMediaPlayer(next);
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        if (legacyMode) {
            completionListener = listener;
        } else {
            super.setOnCompletionListener(listener);
        }
    }
}
