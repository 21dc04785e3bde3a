/*
 * Sends a GET request to a URL on a background thread and ignores the response body. Request is
 * the only entry point, and it skips an empty URL. With waitAnswer set, run reports the result
 * through HandleOk or HandleFailed.
 */
package com.elravo.cloudraiders;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall extends Thread
{
	private boolean waitAnswer;
	private String url;

	private StaticAsyncHttpCall( String theUrl, boolean theWaitAnswer)
	{
		url = theUrl;
		waitAnswer = theWaitAnswer;
	}

	static public void Request (String theUrl, boolean theWaitAnswer)
	{
		IntLog.d("MC_req", "EventCall: Request: " + theUrl);
		// An empty URL is skipped; a null one would throw here.
		if ( theUrl.equalsIgnoreCase( "" ) )
			return;

	    (new Thread( new StaticAsyncHttpCall( theUrl, theWaitAnswer ))).start();
	}

	protected void HandleFailed ()
	{
		IntLog.d("MC_req", "EventCall: HandleFailed (url: "+url+")");
	}

	protected void HandleOk ()
	{
		IntLog.d("MC_req", "EventCall: HandleOk");
	}
	
	@Override
	public void run()
	{
		HttpURLConnection connection = null;
		IntLog.d("MC_req", "EventCall: Run ok!");

		try
		{
			URL u = new URL (url);
			connection = (HttpURLConnection)u.openConnection ();
			connection.setRequestMethod ("GET");
			// Only the connect has a 10-second limit; reading the response has none.
			connection.setConnectTimeout (10 * 1000);
			connection.connect ();

			// Reads the response; a non-200 code can also throw here, which ends in the catch.
			connection.getContent ();

			// Any code other than 200 counts as a failure, including other 2xx codes.
			if ( connection.getResponseCode () != HttpURLConnection.HTTP_OK)
			{
				if ( waitAnswer)
				{
					HandleFailed ();
				}
			}
			else
			{
				if ( waitAnswer)
				{
					HandleOk ();
				}
			}
		}
		catch (Exception e)
		{
			if ( waitAnswer)
			{
				HandleFailed ();
			}
		}
		finally
		{
			// Runs on success and on failure, so the connection is always closed.
			if (connection != null)
				connection.disconnect ();
		}
	}
}
