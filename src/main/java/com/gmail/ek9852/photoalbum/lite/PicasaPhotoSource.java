/*
 * Supplies photos and video frames from a Picasa user or album feed. hasMore reads the account,
 * tokens, album and ordering from the default shared preferences, fetches the JSON feed and keeps
 * its entry array, shuffled if asked, then resets the cursor. nextPhoto then walks that array,
 * downloading and decoding entries until one yields a bitmap. An authentication failure triggers a
 * token refresh, and the new token is written back to preferences. close drops the entries, so
 * nextPhoto returns null until hasMore runs again.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import org.json.JSONException;
import org.json.JSONObject;

class PicasaPhotoSource implements PhotoSource {
	private BitmapFactory.Options decodeOptions = null;
	private ExifBitmapDecoder bitmapDecoder;
	/**
	 * Cursor over entries: nextPhoto pre-increments currentIndex and subtracts startIndex to get
	 * the array position.
	 */
	private int startIndex;
	private int currentIndex;
	private Random random;
	private boolean shuffle;
	private JSONArray entries;
	private Context context;
	private String refreshToken;
	private String authToken;
	private String username;
	private String feedUrl;
	private String albumId;

	public PicasaPhotoSource(Context context) {
		this.context = context;
		bitmapDecoder = new ExifBitmapDecoder();
		random = new Random();
	}

	/**
	 * Query suffix placed after the feed path; it asks for JSON output and at most 1000 results,
	 * and ends with '&' so hasMore can append the kind parameter.
	 */
	private static final String photoQuery = "?imgmax=d&max-results=1000&thumbsize=1280&" +
			"access=all&alt=json&prettyprint=true&";

	public static String normalizeUsername(String userId) {
		String username = userId.toLowerCase();
		if (username.contains("@gmail.") || username.contains("@googlemail.")) {
			int indexOfAt = username.indexOf('@');
			return username.substring(0, indexOfAt);
		}
		return username;
	}

	/**
	 * Fisher–Yates shuffle in place: working from the last index down, each slot is swapped with a
	 * random index at or below it, and the same array is returned.
	 */
	public static JSONArray shuffle(JSONArray array) throws JSONException {
		Random rnd = new Random();
		for (int i = array.length() - 1; i >= 0; i--) {
			int j = rnd.nextInt(i + 1);
			Object object = array.get(j);
			array.put(j, array.get(i));
			array.put(i, object);
		}
		return array;
	}

	/**
	 * Closes the target, ignoring null. A failure to close is only printed.
	 *
	 * @param c
	 *            the Closeable object to close (or null)
	 */
	private void closeQuietly(final Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the parsed feed or null on any failure; tokenType is 1 when no refresh token is
	 * stored and 0 otherwise. An AuthenticatorException causes a refresh and a retry, but after
	 * two refreshes retryCount reaches 2, the fetch is skipped and the loop ends with null, so at
	 * most two fetches are made. refreshToken must already be set by hasMore.
	 */
	private JSONObject fetchJson(final String feedUrl) {
		JSONObject result = null;
		boolean retry;
		int tokenType = refreshToken.isEmpty() ? 1 : 0;
		int retryCount = 0;
		do {
			retry = false;
			try {
				if (retryCount < 2) {
					result = JsonFetcher.fetch(feedUrl, authToken, tokenType);
				}
			} catch (AuthenticatorException e) {
				Log.e("PicasaMediaProvider", "getJSONObjectResult auth failed : " + e);
				result = null;
				if (refreshAuthToken()) {
					retry = true;
					retryCount++;
				}
			} catch (Exception e) {
				Log.e("PicasaMediaProvider", "getJSONObjectResult error: " + e);
				result = null;
			}
		} while (retry);
		return result;
	}

	/**
	 * Without a refresh token, invalidates the cached token and blocks on the AccountManager for a
	 * new one, so this must run off the main thread; otherwise it trades the refresh token for an
	 * access token. A new token is committed to preferences and kept in authToken; an exception or
	 * a null token returns false.
	 */
	private boolean refreshAuthToken() {
		String newAuthToken = null;
		if (refreshToken.isEmpty()) {
			AccountManager am = AccountManager.get(context);
			// invalidate the old token before requesting a new one
			am.invalidateAuthToken("com.google", authToken);
			Account account = new Account(username, "com.google");
			try {
				newAuthToken = am.blockingGetAuthToken(account, "lh2", true);
			} catch (Exception e) {
				return false;
			}
		} else {
			try {
				newAuthToken = AccountAddHelper.requestAccessToken(refreshToken);
			} catch (Exception e) {
				return false;
			}
		}
		if (newAuthToken != null) {
			SharedPreferences.Editor editor =
					PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString("pref_picasa_token", newAuthToken);
			editor.commit();
			authToken = newAuthToken;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Connectivity is checked only when the wifi-only preference is on; then the result is false
	 * unless Wi-Fi or Ethernet is connected.
	 */
	private boolean isNetworkAvailable() {
		boolean isNetworkAvail = true;
		SharedPreferences settings =
				PreferenceManager.getDefaultSharedPreferences(context);
		boolean isWifiOnly = settings.getBoolean("pref_picasa_wifionly", false);
		if (isWifiOnly) {
			ConnectivityManager cm =
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean isWifiAvail = false;
			boolean isEthernetAvail = false;
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null) {
				isWifiAvail = info.isConnected();
			}
			info = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if (info != null) {
				isEthernetAvail = info.isConnected();
			}
			if (!isWifiAvail && !isEthernetAvail) {
				isNetworkAvail = false;
			}
		}
		return isNetworkAvail;
	}

	/**
	 * Returns null when entries are absent, the network check fails, or the cursor runs past the
	 * last entry. Any entry that fails to parse, download or decode is skipped with continue, so
	 * one call may consume many entries.
	 */
	@Override
	public PhotoItem nextPhoto(int maximagewidth, int maximageheight) {
		PhotoItem result = null;
		if (entries == null || entries.length() == 0) {
			result = null;
		} else if (isNetworkAvailable() == false) {
			result = null;
		} else {
			do {
				this.currentIndex++;
				int adjustedIndex = this.currentIndex - this.startIndex;
				// With startIndex 0 and currentIndex reset to -1, the first call reads entry 0;
				// once currentIndex reaches entries.length() every later call returns null.
				if (this.currentIndex < this.startIndex ||
						this.currentIndex >= this.startIndex + entries.length()) {
					result = null;
					break;
				} else if (adjustedIndex >= entries.length()) {
					Log.e("PicasaMediaProvider", "Photo index " + adjustedIndex + " > photo size " + entries.length());
					continue;
				} else {
					String fileName = null;
					boolean isVideo = false;
					try {
						JSONObject media_or_entry =
								entries.getJSONObject(adjustedIndex);
						media_or_entry = media_or_entry.getJSONObject("media$group");
						JSONArray media_contents = media_or_entry.getJSONArray("media$content");
						// An entry with more than one media content is treated as a video, and the
						// list is scanned from the end for an MPEG-4 video URL; a single content
						// is treated as a photo, whose first thumbnail URL is downloaded.
						if (media_contents.length() != 1) {
							for (int i = media_contents.length() - 1;i >= 0; i--) {
								JSONObject item = media_contents.getJSONObject(i);
								String medium = item.getString("medium");
								String type = item.getString("type");
								if (medium.equals("video") && type.equals("video/mpeg4")) {
									isVideo = true;
									fileName = item.getString("url");
									break;
								}
							}
							if (fileName == null) {
								Log.e("PicasaMediaProvider", "No known video found");
								continue;
							}
						} else {
							JSONArray media_thumbnails = media_or_entry.getJSONArray("media$thumbnail");
							media_or_entry = media_thumbnails.getJSONObject(0);
							fileName = media_or_entry.getString("url");
							if (fileName == null || fileName.isEmpty()) {
								Log.e("PicasaMediaProvider", "No thumbnail available ?");
								continue;
							}
						}
					} catch (Exception e) {
						Log.e("PicasaMediaProvider", "Parse json entry failed: " + e);
						continue;
					}
					// In either branch a null bitmap leaves result unset, and the loop moves on to
					// the next entry.
					if (isVideo) {
						Bitmap bitmap = bitmapDecoder.decodeFromPath(fileName, maximagewidth, maximageheight);
						if (bitmap != null) {
							PhotoItem item = new PhotoItem();
							item.bitmap = bitmap;
							// Videos are marked isVideo and carry their URI. Photos below carry
							// neither.
							item.isVideo = true;
							item.uri = Uri.parse(fileName);
							item.width = bitmap.getWidth();
							item.height = bitmap.getHeight();
							result = item;
							break;
						}
					} else {
						HttpURLConnection con = null;
						try {
							URL url = new URL(fileName);
							con = (HttpURLConnection)url.openConnection();
						} catch (Exception e) {
							Log.e("PicasaMediaProvider", "Open URL error " + e);
							continue;
						}
						// A connect or read timeout throws inside the try below, is logged, and
						// the entry is skipped.
						con.setConnectTimeout(3000);
						con.setReadTimeout(5000);
						BufferedInputStream inputStream = null;
						try {
							inputStream = new BufferedInputStream(con.getInputStream(), 16384);
							Bitmap bitmap = bitmapDecoder.decodeFromStreamScaled(inputStream, maximagewidth, maximageheight);
							if (bitmap != null) {
								PhotoItem item = new PhotoItem();
								item.bitmap = bitmap;
								item.isVideo = false;
								item.uri = null;
								item.width = bitmap.getWidth();
								item.height = bitmap.getHeight();
								result = item;
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("PicasaMediaProvider", "Decode file failed");
						} finally {
							closeQuietly(inputStream);
							con.disconnect();
						}
					}
				}
			} while (true);
		}
		return result;
	}

	@Override
	public void open() {
		// The lock covers both the null check and the cancel of any decode using decodeOptions.
		synchronized (this) {
			if (decodeOptions != null) {
				decodeOptions.requestCancelDecode();
			}
		}
	}

	@Override
	public boolean hasMore() {
		final SharedPreferences prefMgr =
				PreferenceManager.getDefaultSharedPreferences(context);
		username = prefMgr.getString("pref_picasa_username", "default");
		refreshToken= prefMgr.getString("pref_picasa_refresh_token", "");
		authToken = prefMgr.getString("pref_picasa_token", "");
		albumId = prefMgr.getString("pref_picasa_albumid", "");
		int albumOrdering = 0;
		try {
			albumOrdering =
					Integer.parseInt(prefMgr.getString("pref_picasaalbum_ordering", "0"));
		} catch (NumberFormatException e) {
			albumOrdering = 0;
		}
		switch (albumOrdering) {
		case 1:
			shuffle = true;
			break;
		case 0:
		default:
			shuffle = false;
			break;
		}
		if (isNetworkAvailable() == false
				|| authToken.isEmpty()
				|| username.isEmpty()) {
			return false;
		}
		JSONObject json = null;
		// Builds a relative path: with an album id it is user/<name>/albumid/<id>/?...&kind=photo,
		// and without one it is user/<name>?...&kind=photo.
		StringBuilder urlBuilder = new StringBuilder("user/");
		urlBuilder.append(Uri.encode(normalizeUsername(username)));
		if (!albumId.isEmpty()) {
			urlBuilder.append("/albumid/").append(albumId).append("/");
		}
		urlBuilder.append(photoQuery).append("kind=photo");
		feedUrl = urlBuilder.toString();
		try {
			json = fetchJson(feedUrl);
			// A null result from fetchJson throws here, and the catch turns that into false.
			json = json.getJSONObject("feed");
			JSONArray json_photos = json.getJSONArray("entry");
			if (json_photos.length() <= 0) {
				return false;
			}
			entries = json_photos;
			if (shuffle) {
				entries = shuffle(entries);
			}
		} catch (Exception e) {
			Log.e("PicasaMediaProvider", "queryMedia error" + e);
			return false;
		}
		// The cursor is reset only after a successful load, so the next nextPhoto call starts at
		// entry 0.
		startIndex = 0;
		currentIndex = -1;
		return true;
	}

	@Override
	public void close() {
		this.entries = null;
	}

}
