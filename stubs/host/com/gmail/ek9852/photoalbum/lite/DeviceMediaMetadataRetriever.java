/*
 * Device stand-in: Android's media metadata retriever as the host runs it. For a video over HTTP
 * it reads the stream, as DeviceMediaPlayer does, and when that works the video's frame is grey;
 * other sources keep what the launcher gave Robolectric's ShadowMediaMetadataRetriever.
 * robolectric.properties applies it to the launcher and the tests.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaMetadataRetriever.class)
public class DeviceMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    @Override
    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) {
        if (uri.startsWith("http")) {
            try {
                // Reads the whole stream before returning, where Android's retriever fetches only
                // what it needs.
                DeviceMediaPlayer.readStream(uri);
                addFrame(DataSource.toDataSource(uri, headers), 0, DeviceMediaPlayer.greyFrame());
            } catch (IOException e) {
                Log.w("DeviceMediaPlayer", "cannot read " + uri + ": " + e);
            }
        }
        super.setDataSource(uri, headers);
    }
}
