/*
 * Device stand-in: Android's media player as the host plays it. Robolectric's ShadowMediaPlayer
 * plays each source for the time that the launcher gave it; this adds two things the device does:
 * a player chained with setNextMediaPlayer starts as the one before it completes, and the audio
 * manager reports music as active while a player plays. robolectric.properties applies it to the
 * launcher and the tests.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
    /** The players that play, for each run of the app (each test has its own). */
    private static final Map<Application, Set<MediaPlayer>> PLAYING = new WeakHashMap<Application, Set<MediaPlayer>>();

    @RealObject
    private MediaPlayer real;
    private MediaPlayer next;

    private void playing(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        Set<MediaPlayer> playing = PLAYING.get(app);
        if (playing == null) {
            playing = Collections.newSetFromMap(new IdentityHashMap<MediaPlayer, Boolean>());
            PLAYING.put(app, playing);
        }
        if (on) {
            playing.add(real);
        } else {
            playing.remove(real);
        }
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(!playing.isEmpty());
    }

    @Implementation
    protected void setNextMediaPlayer(MediaPlayer next) {
        this.next = next;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        playing(true);
    }

    @Override
    @Implementation
    protected void _pause() {
        super._pause();
        playing(false);
    }

    @Override
    @Implementation
    protected void _stop() {
        super._stop();
        playing(false);
    }

    @Override
    @Implementation
    protected void _reset() {
        super._reset();
        playing(false);
    }

    @Override
    @Implementation
    protected void _release() {
        super._release();
        playing(false);
    }

    @Override
    public void invokeCompletionListener() {
        playing(false);
        if (next != null) {
            next.start();
        }
        super.invokeCompletionListener();
    }
}
