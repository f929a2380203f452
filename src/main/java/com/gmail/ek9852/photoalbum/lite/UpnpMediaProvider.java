/*
 * Supplies slideshow photos from a UPnP media server chosen in the preferences, walking its
 * content directory depth first. hasMore finds the device by SSDP, reads the ordering, container
 * and video settings, and builds the first BrowseCursor. nextPhoto then takes entries from
 * nextItem, pushing a cursor for each subcontainer and popping back to the parent when a cursor
 * runs out, until an image or video frame decodes. Pages of 20 entries come from search, or from
 * browse when the first search returned nothing. The device client's numberReturned and
 * totalMatches are read right after each request, so they describe only the latest call.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class UpnpMediaProvider implements PhotoSource {
    private Context context;
    private Random random;

    private String deviceUdn;
    private UpnpContentDirectoryClient device;
    /**
     * Parent cursors, innermost last. nextPhoto pushes before entering a container and pops when
     * nextItem returns null, and it stops entering containers once 256 are held.
     */
    private ArrayList stack = new ArrayList();
    /**
     * Entries requested per search or browse call; every page offset is a multiple of it.
     */
    private final int pageSize = 20;
    private String containerId;
    /**
     * 1 is passed to search as its shuffle flag and 2 starts at a random position below
     * totalMatches. Any other value starts at position 0.
     */
    private int ordering;
    private boolean videoFile;
    /**
     * Set by hasMore when the first search gives neither a list nor a positive count. From then on
     * every page fetch uses browse, where the shuffle flag has no effect.
     */
    private boolean fallbackMode;

    private ExifBitmapDecoder imageDecoder;
    private BitmapFactory.Options decodeOptions = null;

    /**
     * Cursor of the container being walked. It is null until hasMore succeeds, and again after
     * close or a failed check in nextPhoto.
     */
    private BrowseCursor cursor;

    public UpnpMediaProvider(Context context) {
        this.context = context;
        this.imageDecoder = new ExifBitmapDecoder();
        this.random = new Random();
    }

    /**
     * Builds a cursor for a subcontainer the same way hasMore builds the top one. It returns null
     * only when the first page has no list and numberReturned is not positive, so an empty but
     * non-null list still yields a cursor.
     */
    private BrowseCursor createCursor(String objectId) {
        List list;
        int total;
        final boolean shuffle = ordering == 1;
        if (fallbackMode) {
            list = device.browse(objectId, 0, pageSize);
            total = device.numberReturned;
        } else {
            list = device.search(videoFile, shuffle, objectId, 0, pageSize);
            total = device.numberReturned;
        }

        if (list == null) {
            if (total <= 0) {
                return null;
            }
        }

        BrowseCursor cursor = new BrowseCursor(this);

        // With ordering 2 the start is a random absolute position below the totalMatches of the
        // first request, e.g. 47 of 100.
        if (ordering == 2 && device.totalMatches > 0) {
            cursor.start = random.nextInt(device.totalMatches);
        } else {
            cursor.start = 0;
        }

        // Load the page that contains the starting position
        if (cursor.start >= pageSize) {
            // Rounds the start down to its page and replaces the first page with that one, e.g.
            // start 47 gives offset 40.
            int offset = (cursor.start / pageSize) * pageSize;
            if (fallbackMode) {
                list = device.browse(objectId, offset, pageSize);
            } else {
                list = device.search(videoFile, shuffle, objectId, offset, pageSize);
            }
            cursor.offset = offset;
        } else {
            cursor.offset = 0;
        }

        cursor.items = list;
        cursor.containerId = objectId;
        // The index sits one before start, so the first nextItem call increments onto it; with
        // start 47 and offset 40 that reads page slot 7.
        cursor.index = cursor.start - 1;
        // With no entries on the page, the index begins at start instead.
        if (list == null || list.isEmpty()) {
            cursor.index += 1;
        }

        // atBeginning means the walk covers position 0 onward, so reaching the end stops it
        // instead of wrapping. A random non-zero start leaves it false until nextItem wraps.
        if (cursor.start == 0) {
            cursor.atBeginning = true;
        } else {
            cursor.atBeginning = false;
        }


        return cursor;
    }

    /**
     * An IOException from close is printed and swallowed, so it cannot replace the caller's result
     * or pending exception.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    /**
     * Rounds up to the next multiple, e.g. (45, 20) gives 60 while (40, 20) stays 40. A divisor of
     * 0 returns the index unchanged.
     */
    private int roundUpToMultiple(int index, int divisor) {
        if (divisor == 0) {
            return index;
        }

        int m = index % divisor;
        if (m != 0) {
            return index + divisor - m;
        }

        return index;
    }

    /**
     * Only Wi-Fi or Ethernet connections count; any other network type reports no network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean connected = wifi != null ? wifi.isConnected() : false;
        NetworkInfo eth = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        connected = connected | (eth != null ? eth.isConnected() : false);
        return connected;
    }

    /**
     * Advances the cursor one absolute position and returns that entry, fetching the page that
     * holds it when it lies outside the cached page. It returns null when the container is empty,
     * when the walk wraps back to a random start, or when the end comes after the walk already
     * began at 0 or wrapped to it.
     */
    private ContentEntry nextItem() {
        ContentEntry item = null;

        do {
            cursor.index += 1;

            // Wrapped around to the random starting position: everything has been shown
            if (cursor.atBeginning && cursor.index == cursor.start && cursor.start != 0) {
                return null;
            }

            // Position within the cached page, e.g. index 47 with offset 40 is slot 7.
            int index = cursor.index - cursor.offset;
            if (cursor.items != null && index >= 0 && index < cursor.items.size()) {
                item = (ContentEntry)cursor.items.get(index);
                break;
            }

            // A position past the cached page, including one past a short page, jumps to the next
            // page boundary: index 20 fetches offset 20 and index 21 fetches offset 40.
            int offset = roundUpToMultiple(cursor.index, pageSize);
            final boolean shuffle = ordering == 1;
            List itemList;
            if (fallbackMode) {
                itemList = device.browse(cursor.containerId, offset, pageSize);
            } else {
                itemList = device.search(videoFile, shuffle, cursor.containerId, offset, pageSize);
            }
            if (itemList != null && !itemList.isEmpty()) {
                cursor.items = itemList;
                cursor.index = offset;
                cursor.offset = offset;
                item = (ContentEntry)cursor.items.get(0);
                break;
            }

            // The server counted entries but the list came back empty. Setting the index to the
            // offset skips that page, because the next pass increments past it and rounds up to
            // the following boundary.
            if (device.numberReturned > 0) {
                cursor.index = offset;
                continue;
            }

            // Nothing at offset 0 means the container has nothing to show.
            if (offset == 0) {
                return null;
            }

            // The walk already ran from 0 to the end, so every entry has been returned.
            if (cursor.atBeginning) {
                return null;
            }

            // Reached the end: restart from the beginning of the container
            cursor.index = -1;
            // Index -1 makes the next pass start at position 0, and atBeginning lets the wrap
            // check stop the walk at the original random start.
            cursor.atBeginning = true;
        } while (true);

        return item;
    }

    /**
     * Returns the next photo that decodes at the given width and height, or null once the top
     * cursor and every parent are exhausted. Entries that fail to open or decode are skipped, so
     * one call may read many entries.
     */
    @Override
    public PhotoItem nextPhoto(int width, int height) {
        // Without a device, a network or a cursor, all traversal state is dropped, so only a new
        // hasMore call can resume.
        if (device == null || !isNetworkAvailable() || cursor == null) {
            cursor = null;
            stack.clear();
            return null;
        }

        PhotoItem photo = null;

        do {
            ContentEntry entry = nextItem();
            if (entry == null) {
                // An exhausted child resumes its parent where the parent stopped; with no parent
                // left, the call returns null.
                if (stack.size() == 0) {
                    return null;
                }
                cursor = (BrowseCursor)stack.remove(stack.size() - 1);
                continue;
            }

            if (entry instanceof MediaContainer) {
                MediaContainer container = (MediaContainer)entry;
                // Below 256 nested levels a container is entered; deeper ones are skipped.
                if (stack.size() >= 256) {
                    continue;
                }
                BrowseCursor target = createCursor(container.objectId);
                if (target == null) {
                    Log.d("UpnpMediaProvider", "Empty directory");
                    continue;
                }
                // The current cursor is pushed only after the child cursor exists, so an empty
                // subcontainer leaves the stack unchanged.
                stack.add(cursor);
                cursor = target;
                continue;
            }

            MediaItem mediaItem = (MediaItem)entry;

            if (!mediaItem.isVideo) {
                URL resourceUrl = mediaItem.resourceUrl;

                HttpURLConnection urlConnection = null;
                try {
                    // If the connection cannot be opened, the entry is skipped.
                    urlConnection = (HttpURLConnection)resourceUrl.openConnection();
                } catch (Exception exception) {
                    Log.e("UpnpMediaProvider", "Open URL error " + exception);
                    continue;
                }

                // Connect and read timeouts in milliseconds, so one slow server entry cannot stall
                // the slideshow indefinitely.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(5000);

                BufferedInputStream is = null;
                try {
                    is = new BufferedInputStream(urlConnection.getInputStream(), 16384);
                    Bitmap bitmap = imageDecoder.decodeFromStreamScaled(is, width, height);
                    // A null bitmap moves on to the next entry. The finally block still closes the
                    // stream and disconnects, including after break.
                    if (bitmap != null) {
                        photo = new PhotoItem();
                        photo.bitmap = bitmap;
                        photo.isVideo = false;
                        photo.uri = null;
                        photo.width = bitmap.getWidth();
                        photo.height = bitmap.getHeight();
                        break;
                    }
                    continue;
                } catch (Exception ex) {
                    // After logging, control leaves the try and the loop moves on to the next
                    // entry.
                    ex.printStackTrace();
                    Log.e("UpnpMediaProvider", "Decode file failed: " + mediaItem.detail);
                } finally {
                    closeQuietly(is);
                    urlConnection.disconnect();
                }
            } else {
                // Video entries are skipped unless the video preference is on; otherwise a frame
                // is decoded from the resource URL through decodeFromPath.
                if (!videoFile) {
                    continue;
                }
                String uri = mediaItem.resourceUrl.toString();
                Bitmap bitmap = imageDecoder.decodeFromPath(uri, width, height);
                if (bitmap != null) {
                    photo = new PhotoItem();
                    photo.bitmap = bitmap;
                    // Unlike images, video results carry their URI and are marked as videos.
                    photo.isVideo = true;
                    photo.uri = Uri.parse(uri);
                    photo.width = bitmap.getWidth();
                    photo.height = bitmap.getHeight();
                    break;
                }
            }
        } while (true);
        return photo;
    }

    @Override
    public void open() {
        synchronized (this) {
            if (decodeOptions != null) {
                decodeOptions.requestCancelDecode();
            }
        }
    }

    /**
     * Connects to the server and builds the top cursor. It returns false on any of these: no Wi-Fi
     * or Ethernet, no UDN preference, no SSDP answer, no description, no ContentDirectory, or no
     * first page.
     */
    @Override
    public boolean hasMore() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The UDN is read from preferences again on every call.
        deviceUdn = preferences.getString("pref_upnp_udn", "");
        if (!isNetworkAvailable()) {
            return false;
        }

        if (deviceUdn.isEmpty()) {
            return false;
        }

        SsdpResponse response = null;
        int retry = 5;

        // Retry device discovery a few times before giving up
        do {
            response = SsdpClient.search(deviceUdn, 3);
            if (response != null) {
                break;
            }

            // The check runs before the decrement, so retry 5 allows five more searches after the
            // first, six in all.
            if (retry-- == 0) {
                break;
            }

        } while (true);

        if (response == null) {
            return false;
        }

        DeviceDescription deviceDescription = DeviceDescription.fromUrl(response.location);
        if (deviceDescription == null) {
            return false;
        }

        device = deviceDescription.getContentDirectory();
        if (device == null) {
            Log.e("UpnpMediaProvider", "upnp device does not support ContentDirectory");
            return false;
        }

        try {
            // A non-numeric ordering falls back to 0.
            ordering = Integer.parseInt(preferences.getString("pref_upnp_ordering", "0"));
        } catch (NumberFormatException nfe) {
            ordering = 0;
        }

        containerId = preferences.getString("pref_upnp_containerid", "0");

        final boolean shuffle = ordering == 1;

        videoFile = preferences.getBoolean("pref_upnp_video_file", false);

        // numberReturned is read straight after the call because the client overwrites it on every
        // request.
        List list = device.search(videoFile, shuffle, containerId, 0, pageSize);
        int total = device.numberReturned;

        // Fall back to browsing when the server does not support search
        if (list == null && total <= 0) {
            // Browse is tried only when search gave neither a list nor a positive count. The
            // choice then holds for all later fetches, subcontainers included.
            fallbackMode = true;
            list = device.browse(containerId, 0, pageSize);
            total = device.numberReturned;
            if (list == null && total <= 0) {
                return false;
            }
        } else {
            fallbackMode = false;
        }

        if (list == null && total <= 0) {
            return false;
        }

        // The same start, page and index setup as createCursor, applied to the configured top
        // container.
        cursor = new BrowseCursor(this);
        if (ordering == 2 && device.totalMatches > 0) {
            cursor.start = random.nextInt(device.totalMatches);
        } else {
            cursor.start = 0;
        }

        if (cursor.start >= pageSize) {
            int offset = (cursor.start / pageSize) * pageSize;
            if (fallbackMode) {
                list = device.browse(containerId, offset, pageSize);
            } else {
                list = device.search(videoFile, shuffle, containerId, offset, pageSize);
            }
            cursor.offset = offset;
        } else {
            cursor.offset = 0;
        }

        cursor.items = list;
        cursor.containerId = containerId;
        cursor.index = cursor.start - 1;
        if (list == null || list.isEmpty()) {
            cursor.index += 1;
        }

        if (cursor.start == 0) {
            cursor.atBeginning = true;
        } else {
            cursor.atBeginning = false;
        }

        return true;
    }

    /**
     * Drops the device and all cursors; nextPhoto returns null until hasMore runs again.
     */
    @Override
    public void close() {
        device = null;
        cursor = null;
        stack.clear();
    }

}
