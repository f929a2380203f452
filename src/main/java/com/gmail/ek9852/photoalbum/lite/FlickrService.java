package com.gmail.ek9852.photoalbum.lite;

import com.a.a.a_2;
import com.a.a.d_2;
import com.a.a.f_2;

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
	 * Returns the object from createFlickr, which may be null; the built request goes to q and is
	 * not returned.
	 */
	public a_2	sendRequest(String method, String parms)
	{
        a_2 Flickr = createFlickr();
		f_2 q;
		com.a.a.c.a_2			sendedRequest;

		q = f_2.a();
		sendedRequest = new com.a.a.c.a_2();
		sendedRequest.a(new com.a.a.c.d(method, parms));
		q.a(sendedRequest);
		return Flickr;
	}
    /**
     * Returns null when construction throws ParserConfigurationException, so callers must check.
     */
    public a_2 createFlickr()
    {
        a_2 Flickr;
        Flickr = null;
        try
        {
            Flickr = new a_2("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET", 
                new d_2());
        }
        catch (ParserConfigurationException e)
        {
            // Falls through and returns null
        }
        return Flickr;
    }
	private static FlickrService	instance = null;
}
