/*
 * Supplies photos from the signed-in Instagram user's recent media, one page of JSON entries at a
 * time. hasMore reads the saved token, builds the recent-media query, loads the first page and
 * resets the index counters. nextPhoto moves a running index over that page and fetches the next
 * page by max_id once the index passes its end. It turns each image or video entry into a
 * PhotoItem. hasMore must succeed before nextPhoto returns anything, and after close nextPhoto
 * returns null until hasMore runs again.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.accounts.AuthenticatorException;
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class InstagramMediaProvider implements PhotoSource
{
    private Context context;
	private String accessToken;
	/**
	 * Holds the JSON entries of the last successful query. It is never empty while set, because
	 * both loaders assign it only when the new array has entries.
	 */
	private JSONArray mediaArray;
	/**
	 * currentIndex counts entries across all pages since hasMore, starting at -1. baseIndex is the
	 * running index of mediaArray's first entry, so currentIndex - baseIndex is the position
	 * within the page.
	 */
	private int currentIndex;
	private int baseIndex;
    private Random random;
    private ExifBitmapDecoder decoder;
    private BitmapFactory.Options decodeOptions = null;
    private String username;
    /**
     * The recent-media query with the access token, built by hasMore and reused for paging with
     * &max_id appended.
     */
    private String mediaUrl;

    public InstagramMediaProvider(Context c) {
        super();
        context = c;
        decoder = new ExifBitmapDecoder();
        random = new Random();
    }
    
	/**
	 * Returns null instead of throwing on any failure. Callers then fail on getJSONArray of that
	 * null and end up in their own catch blocks.
	 */
	private JSONObject fetchJson(String url) {
	    JSONObject object = null;
        try {
            object = InstagramApi.query(url, accessToken);
        }
        catch (AuthenticatorException e) {
            Log.e("InstagramMediaProvider", "getJSONObjectResult auth failed : " + e);
        }
        catch (Exception e) {
            Log.e("InstagramMediaProvider", "getJSONObjectResult error: " + e);
        }
	    return object;
	}
	
	/**
	 * Close failures are only printed, so cleanup in a finally block never hides the method's
	 * result.
	 */
	private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * With the Wi-Fi-only preference off (the default), any network is allowed. With it on, only a
	 * connected Wi-Fi or Ethernet network counts.
	 */
	private boolean isNetworkAllowed()
	{
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.getBoolean("pref_instagram_wifionly", false)) {
        	return true;
        }

        boolean allow = false;
        ConnectivityManager connectivity = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        allow |= info != null && info.isConnected();
        
        info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        allow |= info != null && info.isConnected();
        
        return allow;
	}

    @Override
    public PhotoItem nextPhoto(int maxw, int maxh) {
        String uriString = null;
        String type;
        HttpURLConnection conn;
        BufferedInputStream bis = null;
        PhotoItem result = null;

        // These checks cover calls made before hasMore succeeded or after close.
        if (mediaArray == null) {
            return result;
        }
        if (mediaArray.length() == 0) {
            return result;
        }
        
        if (!isNetworkAllowed()) {
            return result;
        }
        
        // Each pass uses up one index. A bad or undecodable entry is skipped with continue, while
        // a paging failure or an index below the page breaks out and returns null. Example: with a
        // 20-entry first page, calls read offsets 0 to 19. When currentIndex reaches 20, the next
        // page is fetched after the last entry's id, baseIndex becomes 20, and offset 0 reads that
        // page's first entry.
        while(true) {
            currentIndex++;
            int offset = currentIndex - baseIndex;
            if (currentIndex >= baseIndex && currentIndex < baseIndex + mediaArray.length()) {
                // hit cache, use it
            }
            else if (currentIndex >= baseIndex + mediaArray.length()) {
                // query next 
                String maxId = null;
                try {
                    JSONObject entry = mediaArray.getJSONObject(mediaArray.length() - 1);
                    maxId = entry.getString("id");
                }
                catch (Exception e) {
                    Log.e("InstagramMediaProvider", "cannot get last media id " + e);
                    break;
                }
                // The id of the current page's last entry is sent as max_id to ask for the page
                // after it.
                String queryUrl = mediaUrl + "&max_id=" + maxId;
                try {
                    // The new page's first entry belongs to the current index, so the offset
                    // restarts at 0.
                    offset = 0;
                    JSONObject jObj = fetchJson(queryUrl);
                    JSONArray array = jObj.getJSONArray("data");
                    if (array.length() > 0) {
                        mediaArray = array;                       
                        // Moved only with the page, so a failed or empty fetch keeps the two in step.
                        baseIndex = currentIndex;
                    }
                    else {
                        break;
                    }
                }
                catch (Exception error) {
                    Log.e("InstagramMediaProvider", "queryMedia error " + error);
                    break;
                }
            }
            else if (currentIndex < baseIndex) {
                // skipping backwards is not supported
                break;
            }
            
            // Keeps the getJSONObject call below from reading past the end of the page.
            if (offset >= mediaArray.length()) {
                Log.e("InstagramMediaProvider", "Photo index " + offset + " > photo size " + mediaArray.length());
                continue;
            }
            
            try {
                JSONObject itemObject = mediaArray.getJSONObject(offset);
                // getString throws when the key is missing, and the catch below treats that as a
                // bad entry. The check here adds the empty-string case.
                type = itemObject.getString("type");
                if (type == null || type.isEmpty()) {
                    Log.e("InstagramMediaProvider", "No type available?");
                    continue;
                }

                // Only image and video entries are used, each taking the URL of its
                // standard_resolution variant. Any other type is skipped.
                if ("image".equals(type)) {
                    JSONObject imageList = itemObject.getJSONObject("images");
                    imageList = imageList.getJSONObject("standard_resolution");
                    uriString = imageList.getString("url");
                    if (uriString == null || uriString.isEmpty()) {
                        Log.e("InstagramMediaProvider", "No standard_resolution image available ?");
                        continue;
                    }
                }
                else if ("video".equals(type)) {
                    JSONObject videoList = itemObject.getJSONObject("videos");
                    videoList = videoList.getJSONObject("standard_resolution");
                    uriString = videoList.getString("url");
                    if (uriString == null || uriString.isEmpty()) {
                        Log.e("InstagramMediaProvider", "No standard_resolution video available ?");
                        continue;
                    }
                }
                else {
                    Log.e("InstagramMediaProvider", "Unknown type");
                    continue;
                }
            }
            catch (Exception error) {
                Log.e("InstagramMediaProvider", "Parse json entry failed: " + error);
                continue;
            }

            // Videos are decoded from their URL and keep the URI with isVideo set. Images are
            // downloaded and carry neither.
            if ("video".equals(type)) {
                result = new PhotoItem();
                // The video URL goes straight to the decoder, and a null frame skips the entry.
                result.bitmap = decoder.decodeFromPath(uriString, maxw, maxh);
                if (result.bitmap == null) {
                    result = null;
                    continue;
                }
            
                result.isVideo = true;
                result.uri = Uri.parse(uriString);
                result.width = result.bitmap.getWidth();
                result.height = result.bitmap.getHeight();
                return result;
            }
            else {
                try {
                    conn = (HttpURLConnection) (new URL(uriString)).openConnection();
                }
                catch (Exception e) {
                    Log.e("InstagramMediaProvider", "Open URL error " + e);
                    continue;
                }
                // The timeouts are 3 s to connect and 5 s to read. A timeout lands in the catch
                // below, which moves on to the next entry.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                bis = null;
                Bitmap bitmap;
                try {
                    // Reads through a 16 KiB buffer. The finally block closes the stream and
                    // disconnects whether decoding worked or not.
                    bis = new BufferedInputStream(conn.getInputStream(), 16 * 1024);
                    bitmap = decoder.decodeFromStreamScaled(bis, maxw, maxh);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e("InstagramMediaProvider", "Decode file failed");
                    continue;
                }
                finally {
                    closeQuietly(bis);
                    conn.disconnect();
                }
                if (bitmap == null) {
                    continue;
                }

                result = new PhotoItem();
                result.bitmap = bitmap;
                result.isVideo = false;
                result.uri = null;
                result.width = bitmap.getWidth();
                result.height = bitmap.getHeight();
                return result;
            }
        }

        // Reached only through break, so the result is always null here.
        return result;
    }

    @Override
    public void open() {
        // Under this object's lock, asks a decode running with decodeOptions to cancel. Nothing
        // happens while decodeOptions is null.
        synchronized (this) {
            if (decodeOptions != null) {
                decodeOptions.requestCancelDecode();
            }
        }
    }

    @Override    
    public boolean hasMore() {
        // Preferences are read again on every call, so a new or cleared token takes effect at the
        // next hasMore.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        username = prefs.getString("pref_instagram_username", "");
        accessToken = prefs.getString("pref_instagram_token", "");
        
        // Empty strings are the defaults for missing values, so an absent username or token means
        // there is no source.
        if (! isNetworkAllowed() || 
                accessToken.isEmpty() || username.isEmpty()) {
            return false;
        }
        
        // Paging later appends &max_id=..., which relies on this URL already having a query
        // string.
        StringBuilder queryUrl = new StringBuilder("users/self");
        queryUrl.append("/media/recent/");
        queryUrl.append("?access_token=").append(accessToken);
        mediaUrl = queryUrl.toString();
        
        try {
            JSONObject jobj = fetchJson(mediaUrl);
            JSONArray array = jobj.getJSONArray("data");
            
            if (array.length() > 0) {
                mediaArray = array;                
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            Log.e("InstagramMediaProvider", "queryMedia error" + e);
            return false;
        }
        
        // currentIndex starts one before the first entry because nextPhoto increments it before
        // reading.
        baseIndex = 0;
        currentIndex = -1;
        
        return true;
    }

    @Override
    public void close() {
        // Only the page is dropped. The token, URL and counters stay until the next hasMore.
        mediaArray = null;
    }

}
