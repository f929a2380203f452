/*
 * Stand-in for Android's media store (Robolectric has none): a ContentProvider for the authority
 * "media", backed by SQLite, that lists the images, videos and music of one folder. Playlists are
 * the folder's .m3u files. The launcher and the tests register it with register(context, folder).
 */
package com.gmail.ek9852.photoalbum.lite.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Scans the folder tree once, at registration, into an in-memory SQLite database, then maps each
 * media-store URI through target to a table and conditions that query, and through it openFile,
 * use; a folder's media rows are inserted before its .m3u files are read, so playlists link only
 * to tracks already scanned.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
    private static final List<String> AUDIO = Arrays.asList("mp3", "ogg", "wav", "m4a", "flac", "aac");

    private SQLiteDatabase db;

    /** Creates the provider over the files of the folder and its subfolders, and registers it. */
    public static MediaStoreProvider register(Context context, File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        MediaStoreProvider provider = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
        if (folder != null) {
            provider.scan(folder);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " media_type INTEGER, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                + " datetaken INTEGER, date_modified INTEGER, orientation INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            String ext = extension(file);
            int type = IMAGES.contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    : VIDEOS.contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : AUDIO.contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : 0;
            if (type == 0) continue;
            String parent = file.getParentFile().getAbsolutePath();
            ContentValues v = new ContentValues();
            // mime_type is never written and stays null, unlike the platform's media store, which
            // fills it.
            v.put("_data", file.getAbsolutePath());
            v.put("_display_name", file.getName());
            v.put("title", file.getName());
            v.put("media_type", type);
            v.put("bucket_id", String.valueOf(parent.toLowerCase(Locale.ROOT).hashCode()));
            v.put("bucket_display_name", file.getParentFile().getName());
            v.put("datetaken", file.lastModified());
            v.put("date_modified", file.lastModified() / 1000);
            v.put("is_music", type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? 1 : 0);
            db.insert("files", null, v);
        }
        for (File file : files) {
            if (file.isFile() && extension(file).equals("m3u")) {
                addPlaylist(file);
            }
        }
    }

    private void addPlaylist(File m3u) {
        ContentValues v = new ContentValues();
        String name = m3u.getName();
        v.put("name", name.substring(0, name.length() - 4));
        v.put("_data", m3u.getAbsolutePath());
        long playlistId = db.insert("playlists", null, v);
        try (BufferedReader in = new BufferedReader(new FileReader(m3u))) {
            int order = 0;
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                File track = new File(line).isAbsolute() ? new File(line) : new File(m3u.getParentFile(), line);
                try (Cursor c = db.rawQuery("SELECT _id FROM files WHERE _data = ?", new String[] {track.getAbsolutePath()})) {
                    if (c.moveToFirst()) {
                        ContentValues m = new ContentValues();
                        m.put("playlist_id", playlistId);
                        m.put("audio_id", c.getLong(0));
                        m.put("play_order", order++);
                        db.insert("playlist_members", null, m);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The table and the extra condition for a media-store URI, as { table, condition, id }. */
    private static String[] target(Uri uri) {
        List<String> p = uri.getPathSegments(); // external, file | images/media | video/media | audio/media | audio/playlists, ...
        String kind = p.size() > 1 ? p.get(1) : "";
        String sub = p.size() > 2 ? p.get(2) : "";
        if (kind.equals("file")) {
            return new String[] {"files", null, p.size() > 2 ? p.get(2) : null};
        }
        if (kind.equals("audio") && sub.equals("playlists")) {
            if (p.size() > 4 && p.get(4).equals("members")) {
                // Member rows here hold only playlist_id, audio_id and play_order, unlike the
                // platform, whose members URI also returns the track's audio columns.
                return new String[] {"playlist_members", "playlist_id = " + Long.parseLong(p.get(3)), null};
            }
            return new String[] {"playlists", null, p.size() > 3 ? p.get(3) : null};
        }
        int type = kind.equals("images") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : kind.equals("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : kind.equals("audio") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : -1;
        if (type < 0 || !sub.equals("media")) {
            throw new IllegalArgumentException("unknown media URI " + uri);
        }
        return new String[] {"files", "media_type = " + type, p.size() > 3 ? p.get(3) : null};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        StringBuilder where = new StringBuilder();
        if (t[1] != null) where.append(t[1]);
        if (t[2] != null) where.append(where.length() > 0 ? " AND " : "").append("_id = ").append(Long.parseLong(t[2]));
        // The caller's selection goes in parentheses, as the platform's provider does.
        if (selection != null) where.append(where.length() > 0 ? " AND " : "").append("(").append(selection).append(")");
        return db.query(t[0], projection, where.length() > 0 ? where.toString() : null, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            // The mode is ignored and the file always opens read-only, unlike the platform, which
            // honours write modes.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the platform's media store, which returns MIME types for its
        // media URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update all throw here, where the platform's media store accepts them
        // from callers with access.
        throw new UnsupportedOperationException("the media store is read-only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store is read-only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store is read-only here");
    }
}
