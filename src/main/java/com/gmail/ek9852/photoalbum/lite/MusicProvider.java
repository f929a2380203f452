/*
 * Hands out background-music URIs one at a time. prepare reads the type and, for types 0 and 2,
 * opens a shuffled MediaStore cursor at a random row; nextUri then walks it with wrap-around,
 * returning null once per full pass, while any other type returns the stored URI once and then
 * null. prepare must come before nextUri, which branches on the type it read, and close releases
 * the cursor.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Random;

/**
 * Supplies background music URIs by preference type. Type 0 walks all local music and type 2 walks
 * a playlist's members, both in random order. Any other type returns the single stored URI once.
 */
class MusicProvider {

    private static final String[] ID_PROJECTION = new String[] {
        MediaStore.Audio.Media._ID
    };

    private static final String[] AUDIO_ID_PROJECTION = new String[] {
        MediaStore.Audio.Playlists.Members.AUDIO_ID
    };

    /**
     * Before any prepare it is 0, so nextUri returns null from the missing cursor.
     */
    private int musicType;
    private Context context;
    private Cursor cursor;
    private Random random;
    /**
     * In cursor modes, whether a row was returned since opening; in the single-URI mode, whether
     * the URI was returned.
     */
    private boolean currentSent;
    /**
     * The random starting row; reaching it again with currentSent true marks a full pass.
     */
    private int currentIndex;
    private final int idColumn = 0;

    public MusicProvider(Context context) {
        this.context = context;
        this.random = new Random();
    }

    private boolean openPlaylist(Uri playlistUri) {
        try {
            // Ordering by "RANDOM()" shuffles the rows in the query itself.
            cursor = this.context.getContentResolver().query(playlistUri,
                    AUDIO_ID_PROJECTION, null, null, "RANDOM()");
        } catch (Exception e) {
            // If query threw, cursor still holds whatever earlier value it had, so that is closed
            // and the method reports failure.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        if (cursor == null) {
            Log.w("MusicProvider", "cannot open local playlist database");
            return false;
        }
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            cursor = null;
            Log.w("MusicProvider", "count = 0 ?!");
            return false;
        }
        // Start at a random row. The cursor sits one before it so the first moveToNext lands on
        // it. For example, with count 5 and nextInt giving 3, the cursor is at 2 and the first
        // call reads row 3.
        currentIndex = this.random.nextInt(count);
        // A start of 0 moves to -1, before the first row, so the first moveToNext still reads row
        // 0.
        cursor.moveToPosition(currentIndex - 1);
        currentSent = false;
        return true;
    }

    private boolean openLocalMusic() {
        // Unlike openPlaylist, an exception from this query is not caught and reaches prepare's
        // caller.
        cursor = this.context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            ID_PROJECTION,
            "is_music != 0",
            null,
            "RANDOM()"
        );
        if (cursor == null) {
            Log.w("MusicProvider", "cannot open local music database");
            return false;
        }
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            cursor = null;
            Log.w("MusicProvider", "count = 0 ?!");
            return false;
        }
        currentIndex = this.random.nextInt(count);
        cursor.moveToPosition(currentIndex - 1);
        currentSent = false;
        return true;
    }

    private Uri currentUri() {
        Uri uri = null;
        if (cursor != null) {
            // Advances one row and wraps from the last row to the first.
            if (!cursor.moveToNext()) {
                cursor.moveToFirst();
            }
            // When the walk comes back to the starting row after a full pass, one call returns
            // null. The next call goes on with the following row.
            if (!currentSent || cursor.getPosition() != currentIndex) {
                // With 3 rows and a start of 1, calls return rows 1, 2, 0, then null at row 1,
                // then row 2; currentSent stays true, so every later pass has one null too.
                currentSent = true;
                // Column 0 is the only column in either projection.
                int id = cursor.getInt(idColumn);
                // Playlist members are read by their audio id, so both modes build a URI under the
                // external media table.
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            }
        }
        return uri;
    }

    public boolean prepare() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to type 1, the single stored URI.
        musicType = sp.getInt("pref_backgroundmusic_type", 1);
        boolean res = true;
        switch (musicType) {
            case 0:
                res = openLocalMusic();
                break;
            case 2:
                // The playlist's content URI is stored under the same key that the single-URI type
                // uses for its track.
                res = openPlaylist(Uri.parse(sp.getString("pref_backgroundmusic", "")));
                break;
            default:
                // This mode has no cursor. currentSent alone makes nextUri return the URI once and
                // null after that.
                currentSent = false;
                break;
        }
        // False only when a cursor mode got no cursor or no rows; the single-URI type always
        // reports true.
        return res;
    }

    /**
     * Returns null when there is no cursor, on the pass boundary, or after the single URI was
     * already returned.
     */
    public Uri nextUri() {
        Uri rv;
        switch (musicType) {
            case 0:
                // A failed prepare leaves no cursor, so both cursor modes return null every time.
                rv = currentUri();
                break;
            case 2:
                rv = currentUri();
                break;
            default:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                if (currentSent) {
                    rv = null;
                } else {
                    currentSent = true;
                    rv = Uri.parse(sp.getString("pref_backgroundmusic", ""));
                }
                break;
        }
        return rv;
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

}
