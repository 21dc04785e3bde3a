/*
 * Connects the native game side, reached through SDLMain callbacks, to the Twitter and Crashlytics
 * kits started through Fabric. Init must run first: it decodes the API key pair, starts the kits,
 * creates the shared auth client and marks the user authorized if the SDK restored a session.
 * Login, Logout and PostOG change the static mAuthorized flag, which IsConnected reports as 1 or
 * 0, and signal sign-in changes through SDLMain.TWDidSignIn. Each request method builds a client
 * from the active session and answers asynchronously through SDLMain.TWOnResponse with the
 * caller's request id. PostInstallCard opens a composer whose outcome is reported later by
 * PostInstallCardCallback under the stored installCardRequestID.
 */
package com.elravo.cloudraiders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetcomposer.Card;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedInput;

/**
 * Every member is static, so the auth client, the flag and the install-card id are shared by all
 * callers in the process.
 */
public class TwitFabric
{
	public static String TAG = "twit";
    /**
     * Created once in Init; OnActivityResult and Login dereference it, so both need Init to have
     * run before them.
     */
    public static TwitterAuthClient mAuthClient = null;
    /**
     * Set by Init when a session is restored and by Login on restore or success; cleared by Logout
     * and by both login failure paths. The request methods do not consult it; they read the SDK's
     * active session directly.
     */
    public static boolean mAuthorized = false;
	/**
	 * Saved by PostInstallCard because PostInstallCardCallback receives no id of its own. A second
	 * PostInstallCard before the first result arrives overwrites it, so both results report under
	 * the newer id.
	 */
	public static int installCardRequestID = 0;
    
    static public void Init(Context theContext) 
    {
        Utilz utilz = new Utilz();

		// Built-in encoded values, used only when the matching stored setting below is empty.
		char[] aEncodedKey = "CgRcI0tDVwQkKCliICMpRlgyYn9+KgQGHw==".toCharArray();
		char[] aEncodedSecret = "JEVZn80iMvUaAzllSVKVMGItC5RQUCfBUIR1NhifByEXKZPzYIqsHdBLCG09GbAmTkx=".toCharArray();
        
        // A non-empty "twkey" setting replaces the built-in key. It must also be in encoded form,
        // because it goes through the same decode call below.
        if(SDLMain.GetSetting_String("twkey", "", "").length() != 0) {
            aEncodedKey = SDLMain.GetSetting_String("twkey", "", "").toCharArray();
            IntLog.d(TAG, "settings key found");
        }
        if(SDLMain.GetSetting_String("twsecret", "", "").length() != 0) {
            aEncodedSecret = SDLMain.GetSetting_String("twsecret", "", "").toCharArray();
            IntLog.d(TAG, "settings secret found");
        }
        
        // Key and secret are decoded separately, each with its own pass string, before they reach
        // TwitterAuthConfig.
        char[] aKey = utilz.decode(new String(aEncodedKey), "aslk345lhkSSAG").toCharArray();
        char[] aSecret = utilz.decode(new String(aEncodedSecret), "asf3lkjxlk@saSS").toCharArray();
        
        IntLog.d(TAG, "Initing fabric");
        
        TwitterAuthConfig authConfig = new TwitterAuthConfig(new String(aKey), new String(aSecret));
		// Registers Crashlytics, its NDK kit, TwitterCore with the decoded config, and
		// TweetComposer in a single call. TwitterCore.getInstance and the Crashlytics static calls
		// used later depend on this registration having happened.
		Fabric.with(theContext, new Crashlytics(), new CrashlyticsNdk(), new TwitterCore(authConfig), new TweetComposer());
		
        // Placed after Fabric.with so that Crashlytics.setUserIdentifier runs against an
        // initialized kit.
        CrashlyticsSetUserGUID();
        
        mAuthClient = new TwitterAuthClient();    

        
        // A session kept by the SDK from an earlier run comes back here, so the user counts as
        // authorized without a new login.
        TwitterSession aSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        
        if(aSession != null)
        {
            IntLog.d(TAG, "Session was auto-restored");
            mAuthorized = true;
        }
    }
        
    /**
     * The hosting activity has to forward its results here; without this the authorize flow
     * started in Login cannot deliver its success or failure callback.
     */
    static public void OnActivityResult(int theRequest, int theResult, Intent theData)
    {
        mAuthClient.onActivityResult(theRequest, theResult, theData);
    }
    
    static public void Logout()
    {
        IntLog.d(TAG, "Ask to lgout from twitter");
        // Acts only when mAuthorized is set; otherwise it just logs.
        if(IsConnected() == 1)
        {
            IntLog.d(TAG, "Logging-out");
            // Cleared at once on the calling thread, so IsConnected already returns 0 before the
            // UI-thread work below runs.
            mAuthorized = false;
            // Clearing the session, sending the sign-out notice and wiping the stored id, name and
            // token all run on the UI thread of SDLActivity.mSingleton.
            SDLActivity.mSingleton.runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    TwitterCore.getInstance().getSessionManager().clearActiveSession();
                    // Code 1 means signed out; Login uses 0 for signed in and 2 for failure.
                    SDLMain.TWDidSignIn(1);
                    IntLog.d(TAG, "Logged-out");
                    SDLMain.SetSetting_String("SOCNETS_TW_ID", "", "");
                    SDLMain.SetSetting_String("SOCNETS_TW_NAME", "", "");
                    SDLMain.SetSetting_String("SOCNETS_TW_TOKEN", "", "");
                }
            });
        }
        else
        {
            IntLog.d(TAG, "Already logged out");
        }
    }
    
    static public void Login(Activity theActivity, final Runnable theOnSuccess)
    {
        IntLog.d(TAG, "Ask to login to twitter");
        
        TwitterSession aSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // A session already active skips the authorize flow and reports code 0 directly.
        // theOnSuccess is run only from the authorize callback below.
        if(aSession != null)
        {
            IntLog.d(TAG, "Session was restored");
            mAuthorized = true;
            SDLMain.TWDidSignIn(0);
        }
        else
        {
            try
            {
                IntLog.d(TAG, "inside try catch");
                mAuthClient.authorize(theActivity, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> theResult) 
                    {
                        IntLog.d(TAG, "Logged to twitter");
                       
                        // Makes the new session the active one, which is what every request method
                        // and PostOG read through getActiveSession.
                        TwitterCore.getInstance().getSessionManager().setActiveSession(theResult.data);
                        // Id, name and token are stored as strings by concatenation with "". For
                        // example, user id 42 is stored as "42".
                        SDLMain.SetSetting_String("SOCNETS_TW_ID", "", "" + theResult.data.getUserId());
                        SDLMain.SetSetting_String("SOCNETS_TW_NAME", "", "" + theResult.data.getUserName());
                        SDLMain.SetSetting_String("SOCNETS_TW_TOKEN", "", "" + theResult.data.getAuthToken());
                        
                        mAuthorized = true;
                        SDLMain.TWDidSignIn(0);
    
                        // theOnSuccess may be null; PostOG passes a runnable that retries the
                        // post.
                        if(theOnSuccess != null)
                            theOnSuccess.run();
                    }

                    @Override
                    public void failure(TwitterException theResult)
                    {
                        // The asynchronous failure clears the flag and the three stored settings,
                        // then reports code 2.
                        IntLog.d(TAG, "Failed to login to twitter: " + theResult);
                        mAuthorized = false;
                        SDLMain.SetSetting_String("SOCNETS_TW_ID", "", "");
                        SDLMain.SetSetting_String("SOCNETS_TW_NAME", "", "");
                        SDLMain.SetSetting_String("SOCNETS_TW_TOKEN", "", "");
                        SDLMain.TWDidSignIn(2);
                    }
                });
            }
            catch(Exception ex)
            {
                // An exception thrown synchronously by authorize gets the same cleanup and code 2
                // as the asynchronous failure.
                IntLog.d(TAG, "Failed to login to twitter with exception: " + ex);
                mAuthorized = false;
                SDLMain.SetSetting_String("SOCNETS_TW_ID", "", "");
                SDLMain.SetSetting_String("SOCNETS_TW_NAME", "", "");
                SDLMain.SetSetting_String("SOCNETS_TW_TOKEN", "", "");
                SDLMain.TWDidSignIn(2);
            }
        }
    }
    
    /**
     * When connected, posts theText, a fixed tag string and theURL as one status. When not
     * connected and theExplicit is true, it logs in and reruns itself with theExplicit false, so a
     * second pass that is still not connected does nothing instead of starting another login.
     */
    static public void PostOG(final String theURL, final String theText, boolean theExplicit)
    {
        if(IsConnected() == 1)
        {
            IntLog.d(TAG, "Trying to post to twitter: " + theURL);
            
            try
            {
                // The client is built from whatever session is active at call time.
                TwitterApiClient aClient = TwitterCore.getInstance().getApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
                String aText = theText;
                // The tags are 32 characters long, leading and trailing spaces included, so
                // aTextSize below is 107 - 32 = 75.
                String aTags = " #Android #AndroidGames #elravo ";
                // leave room for the tags and the link
                int aTextSize = 107 - aTags.length();
               
                // For example, 100 characters of text become the first 75 plus "...", which is 78
                // characters. With the tags that makes 110, followed by the URL.
                if(aText.length() > aTextSize)
                {
                    aText = theText.substring(0, aTextSize) + "...";
                }
                
                // Parts are joined with no extra separator; the tag string supplies its own
                // leading and trailing spaces.
                final String aFinalText = aText + aTags + theURL;
                        
                                
                // Every argument after the text is a fixed value. The outcome is only logged;
                // nothing is sent back to the native side for this post.
                aClient.getStatusesService().update(aFinalText, 0L, false, 0.0, 0.0, "", false, false, new Callback<Tweet>() {
                    @Override
                    public void success(Result<Tweet> theResult) 
                    {
                        IntLog.d(TAG, "Posted status: " + aFinalText);
                    }

                    @Override
                    public void failure(TwitterException theResult) 
                    {
                        IntLog.d(TAG, "Failed to post status");
                    }
                });
            }
            catch(Exception ex)
            {
                // Exceptions thrown before the request is queued are logged only.
                IntLog.d(TAG, "Failed to post");
            }
        }
        else if(theExplicit)
        {
                Login(SDLActivity.mSingleton, new Runnable() {
                    @Override public void run() {                
                    PostOG(theURL, theText, false);
                }
            });
        }        
    }
    
    /**
     * Returns an int rather than a boolean: 1 while mAuthorized is set, 0 otherwise.
     */
    static public int IsConnected()
    {
        return mAuthorized ? 1 : 0;
    }
    
	/**
	 * Sends the JSON array returned by MyStatusService.get to TWOnResponse in string form, with
	 * code 0.
	 */
	static public void GetUserTimeline(final int requestID) 
	{
		IntLog.d(TAG, "GetUserTimeline");

		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MyStatusService myApiService = apiClient.getMyStatusService();
		myApiService.get(new Callback<JsonArray>() {
            @Override
            public void success(final Result<JsonArray> result) 
            {
                IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                // On failure the exception message takes the place of the JSON, and the
                // exception's hashCode is passed as the code, so the value varies with the
                // exception object rather than naming a fixed error.
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
	}

	/**
	 * Same pattern as GetUserTimeline, through MyFavoritesService.get, also delivering a JSON
	 * array.
	 */
	static public void GetFavorites(final int requestID) 
	{
		IntLog.d(TAG, "GetFavorites");

		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MyFavoritesService myApiService = apiClient.getMyFavoritesService();
		myApiService.get(new Callback<JsonArray>() {
            @Override
            public void success(final Result<JsonArray> result) 
            {
                IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
	}
	
	/**
	 * query is passed on unchanged. The response is a JSON object, unlike the array returned by
	 * the timeline and favorites calls.
	 */
	static public void Search(final String query, final int requestID) 
	{
		IntLog.d(TAG, "Search");

		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MySearchService myApiService = apiClient.getMySearchService();
		myApiService.get(query, new Callback<JsonObject>() {
            @Override
            public void success(final Result<JsonObject> result) 
            {
                IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
	}

	static public void Retweet(final String targetID, final int requestID) 
	{
		IntLog.d(TAG, "Retweet");

		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MyStatusService myApiService = apiClient.getMyStatusService();
		// targetID must be a base-10 number. Long.parseLong throws NumberFormatException
		// otherwise, before any callback exists, so no TWOnResponse is sent. The id goes to
		// retweet both as a long and as the original string.
		myApiService.retweet(Long.parseLong(targetID, 10), targetID, new Callback<JsonObject>() {
            @Override
            public void success(final Result<JsonObject> result) 
            {
                IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
	}

	
	static public void Favorite(final String targetID, final int requestID) 
	{
		IntLog.d(TAG, "Favorite");

		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MyFavoritesService myApiService = apiClient.getMyFavoritesService();
		// Same parse rule as Retweet: a non-numeric targetID throws here and nothing is reported.
		myApiService.favorite(Long.parseLong(targetID, 10), new Callback<JsonObject>() {
            @Override
            public void success(final Result<JsonObject> result) 
            {
                IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
	}
	
	static public void UnFavorite(final String targetID, final int requestID) 
	{
		IntLog.d(TAG, "Favorite");

		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MyFavoritesService myApiService = apiClient.getMyFavoritesService();
		// Uses the same parse rule and response handling as Favorite, through unfavorite.
		myApiService.unfavorite(Long.parseLong(targetID, 10), new Callback<JsonObject>() {
            @Override
            public void success(final Result<JsonObject> result) 
            {
                IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
	}
	

	static public void Tweet(final String text, final String targetID, final String mediaIds, final int requestID) 
	{
		IntLog.d(TAG, "Tweet");

		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MyStatusService myApiService = apiClient.getMyStatusService();
		// Empty targetID or mediaIds become null. For example, Tweet("hi", "", "", 7) sends
		// neither a reply id nor media ids, while targetID "12345" is parsed to 12345L.
		myApiService.tweet(text, targetID.length() > 0 ? Long.parseLong(targetID, 10) : null, mediaIds.length() > 0 ? mediaIds : null,
				new Callback<JsonObject>() {
            @Override
            public void success(final Result<JsonObject> result) 
            {
                IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
	}

	static public void Follow(final String screen_name, final String follow, final int requestID) 
	{
		IntLog.d(TAG, "Follow");

		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MyFriendshipsService myApiService = apiClient.getMyFriendshipsService();
		// screen_name and follow are passed through as given, with no parsing.
		myApiService.follow(screen_name, follow, new Callback<JsonObject>() {
            @Override
            public void success(final Result<JsonObject> result) 
            {
                IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
	}

	static public void UnFollow(final String screen_name, final int requestID) 
	{
		IntLog.d(TAG, "UnFollow");

		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MyFriendshipsService myApiService = apiClient.getMyFriendshipsService();
		// Takes only the screen name; there is no follow string as in Follow.
		myApiService.unfollow(screen_name, new Callback<JsonObject>() {
            @Override
            public void success(final Result<JsonObject> result) 
            {
                IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
	}
	
	static public void GetMentionsTimeline(final int requestID) 
	{
		IntLog.d(TAG, "GetMentionsTimeline");

		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MyStatusService myApiService = apiClient.getMyStatusService();
		// Delivers a JSON array, like GetUserTimeline, through getmentions.
		myApiService.getmentions(new Callback<JsonArray>() {
            @Override
            public void success(final Result<JsonArray> result) 
            {
                IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
	}
	
	static public void PostScreenshot(final String text, final String targetID, byte[] buf, final int requestID) 
	{
		// buf must not be null, since its length is read before anything else.
		IntLog.d(TAG, "PostScreenshot with len: " + buf.length);
		// The bytes are labeled as a JPEG named screen.jpg and uploaded without being decoded or
		// checked here.
		TypedInput media = new TypedFileFromBytes("image/jpeg", "screen.jpg", buf);
		MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
		MyMediaService myApiService = apiClient.getMyMediaService();
		// Same empty-targetID rule as Tweet: "" becomes null and any other value is parsed as base
		// 10.
		myApiService.upload(text, targetID.length() > 0 ? Long.parseLong(targetID, 10) : null, media,
				new Callback<JsonObject>() {
            @Override
            public void success(final Result<JsonObject> result) 
            {
                IntLog.d(TAG, "PostScreenshot data returned" + result.data);
                SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
            }

            @Override
            public void failure(TwitterException exception) 
            {
                IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                SDLMain.TWOnResponse(requestID, exception.getMessage(), exception.hashCode());
            }
        });
		
	}

    /**
     * Reports the result of the composer opened by PostInstallCard under installCardRequestID. The
     * fixed codes are 123 for no tweet id and 124 for no extras or an unsuccessful post. theIntent
     * is dereferenced before any check, so it must not be null.
     */
    static public void PostInstallCardCallback(boolean theSuccess, Intent theIntent)
    {
        IntLog.d(TAG, "Posted install card: " + theSuccess);
        IntLog.d(TAG, "Data: " + theIntent.getDataString());
        
        Bundle bundle = theIntent.getExtras();
        if ((bundle != null) && theSuccess) 
        {
            // Just to dump all of the extra data just in case
            for (String key : bundle.keySet()) 
            {    
                // value.toString is called for every extra, so a null value would throw here.
                Object value = bundle.get(key);
                IntLog.d(TAG, key + " = " + value.toString());
            }

            // Read and cast to Long; null when the key is absent.
            Long aTweetID = (Long) bundle.get("EXTRA_TWEET_ID");
            if(aTweetID != null)
            {
                IntLog.d(TAG, "Requesting data for: " + aTweetID);
                // request details of the tweet that was just sent
                
                try
                {
                    MyTwitterApiClient apiClient = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
                    MyStatusService myApiService = apiClient.getMyStatusService();
                    
                    // Fetches the posted tweet so the native side gets its full JSON under
                    // installCardRequestID.
                    myApiService.show(aTweetID, new Callback<JsonObject>() 
                    {
                        @Override
                        public void success(final Result<JsonObject> result) 
                        {
                            IntLog.d(TAG, "MakeAPIRequest data returned" + result.data);
                            SDLMain.TWOnResponse(installCardRequestID, result.data.toString(), 0);
                        }

                        @Override
                        public void failure(TwitterException exception) 
                        {
                            IntLog.d(TAG, "MakeAPIRequest exception: " + exception);
                            SDLMain.TWOnResponse(installCardRequestID, exception.getMessage(), exception.hashCode());
                        }
                    });
                }
                catch(Exception ex)
                {
                    // If building the request throws, the result is still reported as a success,
                    // with an empty JSON object "{}" and code 0.
                    IntLog.d(TAG, "Tweet posted");
                    SDLMain.TWOnResponse(installCardRequestID, "{}", 0);
                }
            }
            else 
            {
                IntLog.d(TAG, "No tweet id");
                SDLMain.TWOnResponse(installCardRequestID, "No tweet id", 123);
            }
        }
        else
        {
            IntLog.d(TAG, "No extras");
            SDLMain.TWOnResponse(installCardRequestID, "No extras", 124);
        }
        
    }
    
	static public void PostInstallCard(String text, String targetID, byte[] buf_post, final int requestID)
	{
	    try 
	    {
			// Stored first so that the composer result, which arrives later through
			// PostInstallCardCallback, reports under this id.
			installCardRequestID = requestID;
			File capturedFile;
			// buf_post must hold image bytes that BitmapFactory can decode. decodeByteArray
			// returns null otherwise, compress then throws, and the catch below reports it under
			// requestID.
			Bitmap b = BitmapFactory.decodeByteArray(buf_post, 0, buf_post.length);
			FileOutputStream aJpeg = new FileOutputStream(SDLActivity.mSingleton.getExternalFilesDir(null).getAbsolutePath()
					+ "/" + "screen.jpg");
			// Re-encodes the image as a JPEG at quality 100 into screen.jpg in the app's external
			// files directory.
			b.compress(Bitmap.CompressFormat.JPEG, 100, aJpeg);
			aJpeg.close();

			// Reopens the file written just above, at the same path.
			capturedFile = new File(SDLActivity.mSingleton.getExternalFilesDir(null).getAbsolutePath()
					+ "/" + "screen.jpg");
			
			// copy the picture into app-private storage so the composer can read it
	        InputStream is = null;
	        OutputStream os = null;
	        int aCopied = 0;
	        is = new FileInputStream(capturedFile);
	        // The copy goes to internal storage through openFileOutput with MODE_PRIVATE,
	        // replacing any earlier screen.jpg there.
	        os = SDLActivity.mSingleton.openFileOutput("screen.jpg", SDLActivity.MODE_PRIVATE);

	        byte[] buf = new byte[ 4096 ];
	        // read returns -1 at end of stream. aCopied only feeds the log line below.
	        for ( ;; ) {
	            final int aCount = is.read( buf, 0, buf.length );
	            if ( aCount < 0 )  break;

	            aCopied += aCount;
	            os.write( buf, 0, aCount );
	        }

	        if ( is != null )  is.close();
	        if ( os != null )  os.close();
	        
	        IntLog.d("MP", "Copied: " + aCopied);
	        
	        // getFileStreamPath resolves the internal file just written; its file URI is what the
	        // card's image points to.
	        String uriPosting = SDLActivity.mSingleton.getFileStreamPath("screen.jpg").toURI().toString();

	        IntLog.d("MP", "Uri posting: " + uriPosting);
			
			// The card carries the copied image and fixed store ids for the two device types.
			Card aCard = new Card.AppCardBuilder(SDLActivity.mSingleton)
                    .imageUri(Uri.parse(uriPosting))
                    .iPhoneId("000000000")
                    .iPadId( "000000000")
                    .build();

			// The composer intent is bound to the active session and the card.
			Intent intent = new ComposerActivity.Builder(SDLActivity.mSingleton)
                    .session(TwitterCore.getInstance().getSessionManager().getActiveSession())
                    .card(aCard)
                    .createIntent();
			
			
			// Returns right after launching. Only failures up to this point are reported from
			// here; the post's outcome comes through PostInstallCardCallback.
			SDLActivity.mSingleton.startActivity(intent);
		} 
	    catch (Exception e) 
		{
	    	// Any exception from decoding, file I/O or building the intent reports its message and
	    	// hashCode under requestID.
	    	SDLMain.TWOnResponse(requestID, e.getMessage(), e.hashCode());
		}
	}

	static public void CrashlyticsSetUserGUID() 
	{
		// Reads the GUID from SDLActivity.mSingleton, so that activity must exist when Init calls
		// this.
		String guid = SDLActivity.mSingleton.getGUID();
		CrashlyticsSetUserGUID(guid);
	}

	static public void CrashlyticsSetUserGUID(String guid) 
	{
		try 
		{
			// A null or empty guid is skipped without calling Crashlytics.
			if (guid != null && !guid.equals("")) 
			{
				IntLog.d("CrashlyticsSetUserGUID", "guid: " + guid);
				Crashlytics.setUserIdentifier(guid);
			}
		} 
		catch (Exception e) 
		{
			// Exceptions are logged and not rethrown, so a failed identifier call does not disturb
			// Init.
			IntLog.e("CrashlyticsSetUserGUID", "failed: " + e.toString());
		}
	}

	static public void CrashlyticsSetKeyInt(String key, int value) 
	{
		try 
		{
			// A null or empty key is skipped; value is passed unchanged.
			if (key != null && !key.equals("")) 
			{
				IntLog.d("CrashlyticsSetKeyInt", "key: " + key + ", value: " + value);
				Crashlytics.setInt(key, value);
			}
		} 
		catch (Exception e) 
		{
			// Exceptions are logged and not rethrown to the caller.
			IntLog.e("CrashlyticsSetKeyInt", "failed: " + e.toString());
		}
	}

	static public void CrashlyticsLogInfo(String message) 
	{

		try 
		{
			// A null or empty message is skipped rather than logged to Crashlytics.
			if (message != null && !message.equals("")) 
			{
				IntLog.d("CrashlyticsLogInfo", "message: " + message);
				Crashlytics.log(message);
			}
		} 
		catch (Exception e) 
		{
			// Exceptions are logged and not rethrown to the caller.
			IntLog.e("CrashlyticsLogInfo", "failed: " + e.toString());
		}
	}
}
