/*
 * Device stand-in: Android's media player as the host plays it. Robolectric's ShadowMediaPlayer
 * plays each source for the time that the launcher gave it; this adds what the device does: a
 * stream over HTTP is read with a ranged request, and plays (for three seconds) when it can be read;
 * a player chained with setNextMediaPlayer starts as the one before it completes; and the audio
 * manager reports music as active while a player plays. robolectric.properties applies it to the
 * launcher and the tests.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
import org.robolectric.shadows.util.DataSource;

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
        // Counts only this app's shadowed players, where a device reports music from any app as
        // active.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(!playing.isEmpty());
    }

    /** Reads the stream at the URL as the device's player does, from a ranged request; its status code. */
    static int readStream(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Range", "bytes=0-");
        int status = connection.getResponseCode();
        long length = 0;
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0;) length += n;
        }
        Log.i("DeviceMediaPlayer", "read " + url + ": " + status + ", " + length + " bytes");
        return status;
    }

    /** A video's frame as the device shows it here: grey. */
    static Bitmap greyFrame() {
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }

    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri) throws IOException {
        if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            DataSource source = DataSource.toDataSource(context, uri);
            try {
                // Reads the whole stream inside setDataSource, where Android's player fetches it
                // while preparing and playing.
                readStream(uri.toString());
                // Every readable HTTP stream lasts 3000 ms here, whatever it holds, where a device
                // plays its real length.
                addMediaInfo(source, new MediaInfo(3000, 0));
            } catch (IOException e) {
                addException(source, e);
            }
        }
        super.setDataSource(context, uri);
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
