/*
 * Holds an OAuth access token and the scopes granted with it.
 */
package com.elravo.cloudraiders.twitch;

public class TwitchToken
{
	public TwitchToken(String theToken, String theScopes)
	{
		mToken = theToken;
		mScopes = theScopes;
	}
	
	public String mToken;
	public String mScopes;
}
