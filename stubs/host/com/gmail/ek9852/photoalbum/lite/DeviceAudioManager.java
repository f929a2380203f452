/*
 * Device stand-in: the audio manager's volume keys as the device handles them. adjustVolume
 * changes the stream that matters most at that moment: the music stream while music plays (as
 * DeviceMediaPlayer reports it), the ring stream otherwise. robolectric.properties applies it to
 * the launcher and the tests.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class DeviceAudioManager extends ShadowAudioManager {
    @Implementation
    protected void adjustVolume(int direction, int flags) {
        // During a call a device picks the call stream; this code never does.
        adjustStreamVolume(isMusicActive() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING, direction, flags);
    }
}
