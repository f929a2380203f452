/*
 * Holds the token and profile fields that requestAccessToken fills in from a successful exchange.
 */
package com.gmail.ek9852.photoalbum.lite;

public final class InstagramUser
{
	String accessToken;
	String userId;
	String username;
	String fullName;
}
