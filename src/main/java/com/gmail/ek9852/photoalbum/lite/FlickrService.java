package com.gmail.ek9852.photoalbum.lite;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

import javax.xml.parsers.ParserConfigurationException;

public final class FlickrService
{
	private FlickrService()
	{
	}

	/**
	 * Creates the single instance lazily on first call.
	 */
	public static FlickrService getInstance()
	{
		if (instance == null)
			instance = new FlickrService();
		return instance;
	}
	
	/**
	 * Returns the object from createFlickr, which may be null; the access token and its secret go
	 * to the thread's request context, which signs the calls made from this thread.
	 */
	public Flickr	createFlickr(String token, String secret)
	{
        Flickr flickr = createFlickr();
		RequestContext requestContext;
		OAuth			oauth;

		requestContext = RequestContext.getRequestContext();
		oauth = new OAuth();
		oauth.setToken(new OAuthToken(token, secret));
		requestContext.setOAuth(oauth);
		return flickr;
	}
    /** The service's host[:port]: the setting "pref_flickr_server", by default the real host. */
    static String server()
    {
        return ServiceSettings.get("pref_flickr_server", "api.flickr.com");
    }

    /**
     * Returns null when construction throws ParserConfigurationException, so callers must check.
     */
    public Flickr createFlickr()
    {
        Flickr flickr = null;
        String server = server();
        int colon = server.lastIndexOf(':');
        try
        {
            flickr = new Flickr("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET", colon < 0 ? new REST(server)
                : new REST(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))));
        }
        catch (ParserConfigurationException e)
        {
            // Falls through and returns null
        }
        return flickr;
    }
	private static FlickrService	instance = null;
}
