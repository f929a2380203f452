package com.a.a.util;

import com.googlecode.flickrjandroid.Parameter;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class, contains various methods for working with urls.
 * 
 */
public class UrlBuilder {

    /**
     * URLEncoder produces form encoding, and this loop rewrites it to RFC 3986. For example, "a
     * b*~" becomes "a+b*%7E" and then "a%20b%2A~". A literal '+' in the input is already %2B, so
     * every '+' here stands for a space.
     */
    public static String encodeRfc3986(String s) {
        String out;
        try {
            out = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            out = null;
        }
        StringBuffer buf = new StringBuffer(out.length());
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if (c == '*') {
                buf.append("%2A");
            }
            else if (c == '+') {
                buf.append("%20");
            }
            else if (c == '%' && i + 1 < out.length()
                     && out.charAt(i + 1) == '7' && out.charAt(i + 2) == 'E') 
            {
                buf.append('~');
                i += 2;
            }
            else {
                buf.append(c);
            }
        }

        return buf.toString();
    }

    /**
     * Format https url with given host name and path.
     * 
     * @param host
     *            Host name
     * @param port
     *            Port of web server
     * @param path
     *            Absolute path
     * @return resulting URL
     * @throws MalformedURLException
     */
    public static URL buildUrl(String host, int port, String path)
            throws MalformedURLException {
        StringBuffer builder = new StringBuffer();

        builder.append("https://");

        builder.append(host);

        // A zero or negative port is left out, so the scheme's default port applies.
        if (port > 0) {
            builder.append(":");
            builder.append(port);
        }

        // Nothing is inserted between host and path, so a non-null path must start with "/".
        builder.append(path == null ? "/" : path);

        return new URL(builder.toString());
    }

    /**
     * Format https url with given host name, path and URL
     * parameters.
     * 
     * @param host
     *            Host name
     * @param port
     *            Port of web server
     * @param path
     *            Absolute path
     * @param params
     *            URL parameters
     * @return resulting URL
     * @throws MalformedURLException
     */
    public static URL buildUrl(String host, int port, String path, List params)
            throws MalformedURLException {
        StringBuffer builder = new StringBuffer();

        builder.append("https://");

        builder.append(host);

        // This overload also leaves out https's default port 443.
        if (port > 0 & port != 443) {
            builder.append(":");
            builder.append(port);
        }

        builder.append(path == null ? "/" : path);

        // An empty list adds no "?".
        Iterator i = params.iterator();

        if (i.hasNext()) {
            builder.append("?");
        }

        while (i.hasNext()) {
            // Every element must be a Parameter. Only values are encoded: names are appended
            // as given, and a null value yields "name=".
            Parameter pair = (Parameter) i.next();

            builder.append(pair.getName());
            builder.append("=");
            Object o = pair.getValue();
            if (o != null) {
                String value = o.toString();
                builder.append(encodeRfc3986(value));
            }

            if (i.hasNext()) {
                builder.append("&");
            }
        }

        return new URL(builder.toString());
    }
}
