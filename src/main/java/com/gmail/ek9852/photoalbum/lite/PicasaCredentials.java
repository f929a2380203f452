package com.gmail.ek9852.photoalbum.lite;

/**
 * Holds an OAuth token pair. The fields are package-private and have no accessors.
 */
public final class PicasaCredentials {
	/**
	 * OAuth access token.
	 */
	String accessToken;

	/**
	 * OAuth refresh token.
	 */
	String refreshToken;
}
