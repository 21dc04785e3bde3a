/*
 * Receives a request's outcome on the request's worker thread.
 */
package com.elravo.cloudraiders.twitch;

import org.json.JSONObject;

public interface TwitchRequestListener {
	public void RequestComplete(JSONObject theObject);
	
	public void RequestFailed();
}
