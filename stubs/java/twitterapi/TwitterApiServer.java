// Stand-in for the Twitter REST API 1.1 (a server that can't be had): a small working replacement on
// 127.0.0.1 that keeps users, tweets, favourites, follows and uploaded pictures in memory and
// answers the paths that the game's services call with Twitter-shaped JSON, and Twitter-shaped
// errors ({"errors":[{"code":..,"message":..}]}). A request's user is the one whose id begins its
// access token ("<user id>-..."). Point the Twitter Kit at it with -Dtwitter.api.url=<url()>.
// By hand: java twitterapi.TwitterApiServer [port] [id:screen_name ...]
package twitterapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApiServer
{
	/** A picture uploaded with a status. */
	public static class Media
	{
		public final String fileName;
		public final String type;
		public final byte[] data;

		Media(String theFileName, String theType, byte[] theData)
		{
			fileName = theFileName;
			type = theType;
			data = theData;
		}
	}

	private static class ApiError extends Exception
	{
		final int mStatus;
		final int mCode;

		ApiError(int theStatus, int theCode, String theMessage)
		{
			super(theMessage);
			mStatus = theStatus;
			mCode = theCode;
		}
	}

	private static final Pattern RETWEET = Pattern.compile("/1\\.1/statuses/retweet/(\\d+)\\.json");
	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"(\\d+)-[^\"]*\"");

	private final HttpServer mServer;
	private final Map<Long, String> mUsers = new HashMap<>();
	private final Map<Long, JsonObject> mTweets = new LinkedHashMap<>();
	private final Map<Long, Set<Long>> mFavorites = new HashMap<>();
	private final Map<Long, Set<Long>> mFollows = new HashMap<>();
	private final Map<Long, Media> mMedia = new HashMap<>();
	private long mNextId = 1000;

	/** Starts on 127.0.0.1 at thePort (0: any free port). */
	public TwitterApiServer(int thePort) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", thePort), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	public synchronized void addUser(long theId, String theScreenName)
	{
		mUsers.put(theId, theScreenName);
	}

	/** Posts a status as theUser, as a client other than the game would. */
	public synchronized long post(long theUser, String theText)
	{
		return newTweet(theUser, theText).get("id").getAsLong();
	}

	/** All tweets, oldest first. */
	public synchronized List<JsonObject> tweets()
	{
		return new ArrayList<>(mTweets.values());
	}

	public synchronized Media media(long theId)
	{
		return mMedia.get(theId);
	}

	public synchronized boolean follows(long theUser, String theScreenName)
	{
		return mFollows.getOrDefault(theUser, new HashSet<>()).contains(userId(theScreenName));
	}

	private void handle(HttpExchange theExchange) throws IOException
	{
		int aStatus = 200;
		JsonElement aAnswer;
		try
		{
			aAnswer = answer(theExchange);
		}
		catch (ApiError e)
		{
			aStatus = e.mStatus;
			JsonObject aError = new JsonObject();
			aError.addProperty("code", e.mCode);
			aError.addProperty("message", e.getMessage());
			JsonArray aErrors = new JsonArray();
			aErrors.add(aError);
			JsonObject aBody = new JsonObject();
			aBody.add("errors", aErrors);
			aAnswer = aBody;
		}
		byte[] aOut = aAnswer.toString().getBytes(StandardCharsets.UTF_8);
		theExchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		theExchange.sendResponseHeaders(aStatus, aOut.length);
		try (OutputStream aStream = theExchange.getResponseBody())
		{
			aStream.write(aOut);
		}
	}

	private JsonElement answer(HttpExchange theExchange) throws IOException, ApiError
	{
		Map<String, String> aParams = new HashMap<>();
		Map<String, Media> aFiles = new HashMap<>();
		parseForm(theExchange.getRequestURI().getRawQuery(), aParams);
		byte[] aBody = theExchange.getRequestBody().readAllBytes();
		String aType = theExchange.getRequestHeaders().getFirst("Content-Type");
		if (aType != null && aType.startsWith("multipart/form-data"))
			parseMultipart(aType.substring(aType.indexOf("boundary=") + 9), aBody, aParams, aFiles);
		else
			parseForm(new String(aBody, StandardCharsets.UTF_8), aParams);

		String aCall = theExchange.getRequestMethod() + " " + theExchange.getRequestURI().getPath();
		synchronized (this)
		{
			final long aUser = authenticate(theExchange.getRequestHeaders().getFirst("Authorization"));
			Matcher aRetweet = RETWEET.matcher(theExchange.getRequestURI().getPath());
			switch (aCall)
			{
				// Always the caller's own tweets, every one of them: user_id, screen_name and
				// count are ignored here, while the real API honours them and pages its results.
				case "GET /1.1/statuses/user_timeline.json":
					return list(aUser, t -> t.getAsJsonObject("user").get("id").getAsLong() == aUser);
				case "GET /1.1/statuses/mentions_timeline.json":
					// A mention is any text containing @name after lower-casing, so @namex also
					// counts; the real API matches parsed mention entities instead.
					String aMention = "@" + mUsers.get(aUser).toLowerCase(Locale.ROOT);
					return list(aUser, t -> text(t).contains(aMention));
				case "GET /1.1/statuses/show.json":
					return render(find(aParams.get("id")), aUser);
				case "POST /1.1/statuses/update.json":
					return render(update(aUser, aParams, null), aUser);
				case "POST /1.1/statuses/update_with_media.json":
					return render(update(aUser, aParams, aFiles.get("media[]")), aUser);
				case "GET /1.1/favorites/list.json":
					return list(aUser, t -> favorites(aUser).contains(t.get("id").getAsLong()));
				// Favouriting the same status twice simply succeeds here; the real API answers the
				// repeat with 403 and error code 139.
				case "POST /1.1/favorites/create.json":
				case "POST /1.1/favorites/destroy.json":
					JsonObject aTweet = find(aParams.get("id"));
					if (aCall.endsWith("create.json"))
						favorites(aUser).add(aTweet.get("id").getAsLong());
					else
						favorites(aUser).remove(aTweet.get("id").getAsLong());
					return render(aTweet, aUser);
				case "GET /1.1/search/tweets.json":
					// Each whitespace-separated term only has to occur as a substring of the text;
					// search operators such as OR or from: are not understood here, unlike the
					// real search.
					String[] aTerms = aParams.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
					JsonObject aFound = new JsonObject();
					aFound.add("statuses", list(aUser, t -> containsAll(text(t), aTerms)));
					JsonObject aMeta = new JsonObject();
					aMeta.addProperty("query", aParams.get("q"));
					aMeta.addProperty("count", aFound.getAsJsonArray("statuses").size());
					aFound.add("search_metadata", aMeta);
					return aFound;
				case "POST /1.1/friendships/create.json":
				case "POST /1.1/friendships/destroy.json":
					// Following oneself is allowed here; the real API answers that with 403 and
					// code 158.
					Long aOther = userId(aParams.get("screen_name"));
					if (aOther == null)
						throw new ApiError(404, 108, "Cannot find specified user.");
					mFollows.putIfAbsent(aUser, new HashSet<>());
					if (aCall.endsWith("create.json"))
						mFollows.get(aUser).add(aOther);
					else
						mFollows.get(aUser).remove(aOther);
					JsonObject aFriend = user(aOther);
					aFriend.addProperty("following", mFollows.get(aUser).contains(aOther));
					return aFriend;
				default:
					// A user may retweet the same status again and again here, each time raising
					// retweet_count by one; the real API refuses a second retweet with 403 and
					// code 327.
					if (aCall.startsWith("POST ") && aRetweet.matches())
						return render(retweet(aUser, find(aRetweet.group(1))), aUser);
					throw new ApiError(404, 34, "Sorry, that page does not exist.");
			}
		}
	}

	/** The user whose id begins the request's access token. */
	private long authenticate(String theAuthorization) throws ApiError
	{
		if (theAuthorization == null)
			throw new ApiError(400, 215, "Bad Authentication data.");
		Matcher aToken = TOKEN.matcher(theAuthorization);
		// Unlike the real API, which checks the full OAuth 1.0a signature, any token whose leading
		// digits before the dash name a known user is accepted here.
		if (!aToken.find() || !mUsers.containsKey(Long.parseLong(aToken.group(1))))
			throw new ApiError(401, 89, "Invalid or expired token.");
		return Long.parseLong(aToken.group(1));
	}

	private JsonObject find(String theId) throws ApiError
	{
		JsonObject aTweet = theId == null || !theId.matches("\\d+") ? null : mTweets.get(Long.parseLong(theId));
		if (aTweet == null)
			throw new ApiError(404, 144, "No status found with that ID.");
		return aTweet;
	}

	/** A status; a reply to an unknown status is posted as no reply, as the API does. */
	private JsonObject update(long theUser, Map<String, String> theParams, Media theMedia) throws ApiError
	{
		JsonArray aMedia = new JsonArray();
		if (theMedia != null)
		{
			long aId = mNextId++;
			mMedia.put(aId, theMedia);
			aMedia.add(mediaEntity(aId));
		}
		if (theParams.get("media_ids") != null)
		{
			for (String aId : theParams.get("media_ids").split(","))
			{
				if (!aId.trim().matches("\\d+") || !mMedia.containsKey(Long.parseLong(aId.trim())))
					throw new ApiError(400, 44, "media_ids parameter is invalid.");
				aMedia.add(mediaEntity(Long.parseLong(aId.trim())));
			}
		}
		// No duplicate check happens here: the real API rejects a repeat of a recent status by the
		// same user with 403 and code 187.
		JsonObject aTweet = newTweet(theUser, theParams.getOrDefault("status", ""));
		String aReply = theParams.get("in_reply_to_status_id");
		if (aReply != null && aReply.matches("\\d+") && mTweets.containsKey(Long.parseLong(aReply)))
		{
			aTweet.addProperty("in_reply_to_status_id", Long.parseLong(aReply));
			aTweet.add("in_reply_to_screen_name", mTweets.get(Long.parseLong(aReply)).getAsJsonObject("user").get("screen_name"));
		}
		if (aMedia.size() > 0)
		{
			JsonObject aEntities = new JsonObject();
			aEntities.add("media", aMedia);
			aTweet.add("entities", aEntities);
		}
		return aTweet;
	}

	private JsonObject retweet(long theUser, JsonObject theTweet)
	{
		JsonObject aTweet = newTweet(theUser, "RT @" + theTweet.getAsJsonObject("user").get("screen_name").getAsString() + ": "
				+ theTweet.get("text").getAsString());
		theTweet.addProperty("retweet_count", theTweet.get("retweet_count").getAsInt() + 1);
		aTweet.add("retweeted_status", theTweet.deepCopy());
		return aTweet;
	}

	private JsonObject newTweet(long theUser, String theText)
	{
		long aId = mNextId++;
		SimpleDateFormat aFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		aFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonObject aTweet = new JsonObject();
		aTweet.addProperty("created_at", aFormat.format(new Date()));
		aTweet.addProperty("id", aId);
		aTweet.addProperty("id_str", Long.toString(aId));
		aTweet.addProperty("text", theText);
		aTweet.add("in_reply_to_status_id", JsonNull.INSTANCE);
		aTweet.add("user", user(theUser));
		aTweet.addProperty("retweet_count", 0);
		mTweets.put(aId, aTweet);
		return aTweet;
	}

	private JsonObject mediaEntity(long theId)
	{
		JsonObject aEntity = new JsonObject();
		aEntity.addProperty("id", theId);
		aEntity.addProperty("id_str", Long.toString(theId));
		aEntity.addProperty("type", "photo");
		return aEntity;
	}

	private JsonObject user(long theId)
	{
		JsonObject aUser = new JsonObject();
		aUser.addProperty("id", theId);
		aUser.addProperty("id_str", Long.toString(theId));
		aUser.addProperty("screen_name", mUsers.get(theId));
		return aUser;
	}

	/** The tweet as theViewer sees it. */
	private JsonObject render(JsonObject theTweet, long theViewer)
	{
		JsonObject aTweet = theTweet.deepCopy();
		aTweet.addProperty("favorited", favorites(theViewer).contains(theTweet.get("id").getAsLong()));
		return aTweet;
	}

	/** The tweets that theWhich takes, newest first. */
	private JsonArray list(long theViewer, Predicate<JsonObject> theWhich)
	{
		List<JsonObject> aAll = new ArrayList<>(mTweets.values());
		JsonArray aList = new JsonArray();
		for (int i = aAll.size() - 1; i >= 0; i--)
			if (theWhich.test(aAll.get(i)))
				aList.add(render(aAll.get(i), theViewer));
		return aList;
	}

	private Set<Long> favorites(long theUser)
	{
		return mFavorites.computeIfAbsent(theUser, k -> new HashSet<>());
	}

	private Long userId(String theScreenName)
	{
		for (Map.Entry<Long, String> aUser : mUsers.entrySet())
			if (aUser.getValue().equalsIgnoreCase(theScreenName))
				return aUser.getKey();
		return null;
	}

	/** The text in lower case, for matching. */
	private static String text(JsonObject theTweet)
	{
		return theTweet.get("text").getAsString().toLowerCase(Locale.ROOT);
	}

	private static boolean containsAll(String theText, String[] theTerms)
	{
		for (String aTerm : theTerms)
			if (!theText.contains(aTerm))
				return false;
		return true;
	}

	private static void parseForm(String theText, Map<String, String> theInto)
	{
		if (theText == null || theText.isEmpty())
			return;
		for (String aPair : theText.split("&"))
		{
			int aEq = aPair.indexOf('=');
			if (aEq > 0)
				theInto.put(URLDecoder.decode(aPair.substring(0, aEq), StandardCharsets.UTF_8),
						URLDecoder.decode(aPair.substring(aEq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Text parts go to theFields, parts with a file name to theFiles. */
	private static void parseMultipart(String theBoundary, byte[] theBody, Map<String, String> theFields, Map<String, Media> theFiles)
	{
		String aBody = new String(theBody, StandardCharsets.ISO_8859_1);
		for (String aPart : aBody.split(Pattern.quote("--" + theBoundary)))
		{
			int aSplit = aPart.indexOf("\r\n\r\n");
			Matcher aName = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(aPart);
			if (aSplit < 0 || !aName.find() || aName.start() > aSplit)
				continue;
			String aHead = aPart.substring(0, aSplit);
			byte[] aData = aPart.substring(aSplit + 4, aPart.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher aFile = Pattern.compile("filename=\"([^\"]*)\"").matcher(aHead);
			Matcher aType = Pattern.compile("(?i)Content-Type: *([^\\r\\n;]*)").matcher(aHead);
			if (aFile.find())
				theFiles.put(aName.group(1), new Media(aFile.group(1), aType.find() ? aType.group(1) : "", aData));
			else
				theFields.put(aName.group(1), new String(aData, StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] theArgs) throws IOException
	{
		TwitterApiServer aServer = new TwitterApiServer(theArgs.length > 0 ? Integer.parseInt(theArgs[0]) : 0);
		for (int i = 1; i < theArgs.length; i++)
			aServer.addUser(Long.parseLong(theArgs[i].split(":")[0]), theArgs[i].split(":")[1]);
		System.out.println("Twitter API stand-in at " + aServer.url() + " (tokens: \"<user id>-anything\")");
	}
}
