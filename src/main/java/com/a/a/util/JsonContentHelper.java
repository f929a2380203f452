/*
 * Returns the "_content" string of the object nested under a tag, or null when the tag is absent.
 */
package com.a.a.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for JSON API.
 * 
 */

public final class JsonContentHelper {
    public static String getContent(JSONObject json, String tag)
            throws JSONException {
        return json.has(tag) ? json.getJSONObject(tag).optString("_content")
                : null;
    }
}
