/*
 * Hosts the native game on Android: it loads the game library, starts the native main thread and
 * surface, and turns activity lifecycle events into pause, resume, quit and memory calls on
 * SDLMain. Native code calls the static request methods. These store their arguments in static
 * fields and post a command code to commandHandler, which shows dialogs, web views and external
 * links on the UI thread. Purchases are delivered through a polling ItemStateObserver thread,
 * which hands each row to a RunnableBillingInfo worker; that worker waits for the native side to
 * confirm the row before marking it received. Audio, GL context and text input are thin bridges
 * between the native layer and platform classes. Most static entry points reach the activity
 * through mSingleton, so they must run only after onCreate has assigned it.
 */
package com.elravo.cloudraiders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.devtodev.push.DevToDevPushManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * There is one live instance per process. onCreate stores it in mSingleton, and every static
 * method below dereferences that field, so a static call made before onCreate will throw.
 */
public class SDLActivity extends Activity {
	private PurchaseDatabase mPurchaseDatabase;
	public FBInterface mFB;
	public static int mTimeoutFriends = 30;
	public static boolean isXHighDPI = false;	// XHDPI or higher?
	public static boolean facebookOn = false;
	public static boolean isInKnoxMode = false;
	/**
	 * Set by onPause when it skips pausing the native thread (isInKnoxMode or multi-window).
	 * onStop then pauses the native thread instead, and onStart clears the flag.
	 */
	public static boolean pausedInKnoxMode = false;
	public static boolean mRestartAfterTransfer = false;
	public static int mPresentsCount = 0;
	public static int mCityType = 0;
	public static ShowVideoSplash videoSplash = null;
	/**
	 * Read by ItemStateObserver on every pass; setting it to false ends the purchase polling loop
	 * just as running = false does.
	 */
	public static boolean processPayments = true;

	/**
	 * Holds an intent string from onNewIntent that arrived before SDLMain.mainInit was true. Each
	 * new intent first clears it, so only the most recent early intent is kept.
	 */
	public static String delayedIntent = null;

	public static int fbID = 2;
	public static String mToSPPUrl = "";
	public static int mPhotoWidth=0;
	public static int mPhotoHeight=0;

	public AuthorizationWebView mCurrentAuthWebView;
	public NearbyHelper nearbyHelper = null;
	public FunHelper funHelper = null;

	private MyCountryPurchaseObserver mPurchaseObserver;
	/**
	 * Built in onCreate from a copy of the launch intent; RestartGame schedules it through
	 * AlarmManager just before the process exits.
	 */
	protected PendingIntent restartIntent = null;

	// Receive notifications from the BillingService class.
	private Handler mHandler;

	public static Billing_v3 mNewBilling;

	// Main components
	public static SDLActivity mSingleton;
	public static SDLSurface mSurface;
	public static AssetManager manager;
	// True if we know that the library is loaded
	public static boolean mIsLibraryLoaded = false;

	/**
	 * The thread running SDLMain. onStart replaces it when it is null or has finished, and
	 * onDestroy joins it and clears it.
	 */
	public Thread mSDLThread;
	public ItemStateObserver mItemObserver;
	/**
	 * Null means the observer is stopped. onStop joins the thread and nulls it, and onStart relies
	 * on the null to start a fresh thread.
	 */
	private Thread mItemObserverThread;
	public SharedPreferences prefTwitter;


	/**
	 * Command codes are carried in Message.arg1 through sendCommand. handleMessage compares them
	 * one by one, and a code with no matching branch is consumed without effect.
	 */
	static int COMMAND_CHANGE_TITLE = 1;
	static int COMMAND_FACEBOOK_REQUEST = 2;
	static int COMMAND_RATE_REQUEST = 3;
	static int COMMAND_BLOG_REQUEST = 4;
	static int COMMAND_FACEBOOK_PICTURE = 5;
	static int COMMAND_COUPONGET_REQUEST = 6;
	static int COMMAND_COUPONSET_REQUEST = 7;
	static int COMMAND_OFFERWALL_LEVELINFO = 8;
	static int COMMAND_TWITTER_REQUEST = 9;
	static int COMMAND_SHOW_TOAST = 10;
	static int COMMAND_FAQ_REQUEST = 11;
	static int COMMAND_NEW_PAYMENT_REQUEST = 12;
	static int COMMAND_MORE_GAMES_REQUEST = 13;
	static int COMMAND_SHOW_OFFERS_REQUEST = 14;
	static int COMMAND_TEXT_INPUT_REQUEST = 17;
	static int COMMAND_LIKE_GAME_REQUEST = 20;
	static int COMMAND_CONNECTION_PROBLEM = 21;
	static int COMMAND_SHOW_TOSPP = 22;
	static int COMMAND_CONNECTION_PROBLEM_RESTART = 23;
	static int COMMAND_ERROR_RESTART = 24;
	static int COMMAND_UPDATE_WIN = 25;

	public static long mLastShareFB = 0;
	public static long mLastShareTW = 0;
	public static long mBlogShown = 0;
	public static long mMoreShown = 0;

	/**
	 * Share data passed in from native code
	 */
	static String fbPicture;
	static String fbCaption;
	static String fbDescription;

	/**
	 * Blog window geometry and target, written by blogRequest on the caller's thread and read
	 * later by handleMessage on the UI thread. A second request made before the first message is
	 * handled overwrites the values.
	 */
	private static int blogX;
	private static int blogY;
	private static int blogW;
	private static int blogH;
	private static int mBlogNum;
	private static String mBlogURL;

	private static int couponGetX;
	private static int couponGetY;
	private static int couponGetW;
	private static int couponGetH;
	private static int couponGetTab;
	private static int couponTabToOpen;
	/**
	 * Written by paymentSetRequest. Only paymentSetTab is read by the handler, where it is split
	 * into a bonus digit and a tab digit.
	 */
	private static int paymentSetX;
	private static int paymentSetY;
	private static int paymentSetW;
	private static int paymentSetH;
	private static int paymentSetTab;
	private static int couponSetX;
	private static int couponSetY;
	private static int couponSetW;
	private static int couponSetH;


	public AudioManager audio;

	private static int couponSocnet = 0;

	private static Bitmap facebookBitmap;


	/**
	 * A Handler created without a Looper argument binds to the thread that constructs the
	 * activity, which is the main thread. Every branch therefore runs on the UI thread, which is
	 * why the static request methods route through sendCommand rather than touching views
	 * directly.
	 */
	Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == COMMAND_CONNECTION_PROBLEM)
			{
				// The dialog cannot be dismissed by back or by an outside touch, so the only way
				// out is the button, which hands control back to native code through
				// onConnectionRetry.
				final AlertDialog alertDialog = new AlertDialog.Builder(mSingleton).create();
				alertDialog.setTitle("Connection problem");
				alertDialog.setMessage("Unable to connect with the server. Please check your settings and try again");
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SDLMain.onConnectionRetry();
					} }); 
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();
			}
			else if (msg.arg1 == COMMAND_CONNECTION_PROBLEM_RESTART)
			{
				final AlertDialog alertDialog = new AlertDialog.Builder(mSingleton).create();
				alertDialog.setTitle("Connection problem");
				alertDialog.setMessage("Unable to connect with the server. Please check your settings and try again");
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Same dialog as the plain connection problem, but the button calls
						// onConnectionRestart instead of onConnectionRetry.
						SDLMain.onConnectionRestart();
					} }); 
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();
			}
			else if (msg.arg1 == COMMAND_ERROR_RESTART)
			{
				// msg.obj must be a string of the form title|message|button text. All three fields
				// are indexed, so a string with fewer than three fields throws inside the handler.
				String aTmp = msg.obj.toString();
				IntLog.d("MC_dev","COMMAND_ERROR_RESTART: " + aTmp);
				// Pattern.quote is needed because split takes a regular expression, in which a
				// bare | is alternation and would split between every character.
				String aData[] = aTmp.split(Pattern.quote("|"));
				final AlertDialog alertDialog = new AlertDialog.Builder(mSingleton).create();
				alertDialog.setTitle(aData[0]);
				alertDialog.setMessage(aData[1]);
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, aData[2], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SDLMain.onErrorRestart();
					} }); 
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();
			}
			else if (msg.arg1 == COMMAND_UPDATE_WIN)
			{
				IntLog.d("MC_dev","COMMAND_UPDATE_WIN");
				String aTmp = msg.obj.toString();
				// msg.obj is url|title|message|button text; for example "u|T|M|OK" gives a dialog
				// titled T whose OK button opens u.
				String aData[] = aTmp.split(Pattern.quote("|"));
				final String url = aData[0];
				final AlertDialog d = new AlertDialog.Builder(mSingleton)
				.setTitle(aData[1])
				.setMessage(aData[2])
				.setPositiveButton(aData[3], null)
				.setCancelable(false)
				.create();
				// The positive button is created with a null listener, which would dismiss the
				// dialog. Replacing the button's click listener once the dialog is shown keeps it
				// open, so each press opens the URL again and the user cannot get past the dialog.
				d.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(final DialogInterface dialog) {

						Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
						b.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						});
					}
				});
				d.setIcon(R.drawable.icon);
				d.setCanceledOnTouchOutside(false);
				d.show();
			}
			else if (msg.arg1 == COMMAND_RATE_REQUEST)
			{
				IntLog.d("MC_dev","RATE request");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The store page depends on Consts.namespaceType. When both checks fail, the
				// default URL is kept; the second check wins over the first if both could match.
				String aURL = "https://play.google.com/store/apps/details?id=com.elravo.cloudraiders";
				if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_AMAZON)
					aURL = "http://www.amazon.com/gp/mas/dl/android?p=com.elravo.kingdom.amazon";
				if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_TMARKET)
					aURL = "http://m.tstore.co.kr/userpoc/mp.jsp?pid=0000277766";
				intent.setData(Uri.parse(aURL));
				startActivity(intent);
			}
			else if (msg.arg1 == COMMAND_BLOG_REQUEST)
			{
				// The default blog URL carries the device's ANDROID_ID as sid. A non-empty
				// mBlogURL from blogRequest replaces it completely.
				String androidID = Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				String url = "http://game.example/blog.php?sid=" + androidID;
				if (mBlogURL.length() > 0)
					url = mBlogURL;
				// For window kind 2 or any value of 100 and above, a zero width or height means
				// full screen. For example, blogRequest(…, 0, 0, 2, "") on a 1080x1920 display
				// opens a 1080x1920 dialog. Other kinds pass the stored size through unchanged.
				if (mBlogNum == 2 || mBlogNum >= 100)
				{
					float aScale = 1.0f;
					int w = mSingleton.getWindowManager().getDefaultDisplay().getWidth();
					int h = mSingleton.getWindowManager().getDefaultDisplay().getHeight();
					if (blogW == 0||blogH == 0)
					{
						// Fullscreen
						blogW = w;
						blogH = h;
					}
					IntLog.d("MC_dev","BLOG width = " + w+", height = " +h+", scale = " + aScale);
					new BlogDialog(mSingleton, url, blogW, blogH, mBlogNum, aScale).show();
				}
				else
					new BlogDialog(mSingleton, url, blogW, blogH, mBlogNum, 1.0f).show();
			}
			else if (msg.arg1 == COMMAND_NEW_PAYMENT_REQUEST)
			{
				// The guid stays null if the preference is missing, and stays "" only if reading
				// the preferences throws; either value is concatenated into the URL below.
				String guid = "";
				try
				{
					SharedPreferences prefs = mSingleton.getSharedPreferences("MyCountry_guid",Context.MODE_PRIVATE);
					guid = prefs.getString("MC_guid", null);
				}
				catch (Exception ex) {}
				String url = "";
				IntLog.d("MC_dev", "Calling with tab: " + paymentSetTab);
				// paymentSetTab packs two values: the tens part is a bonus and the units digit
				// picks the tab. For example, 21 gives bonus 2 and tab 1, so url becomes guid +
				// "&bonus=2"; a units digit other than 1 or 2 leaves url empty.
				int bonus = paymentSetTab / 10;
				int tab = paymentSetTab % 10;
				String bonusUrl = "";
				if (bonus != 0)
					bonusUrl = "&bonus=" + bonus;
				if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_GETJAR)
				{
					if (tab == 1)
						url = guid + bonusUrl;
					else if (tab == 2)
						url = guid + bonusUrl;
				}
				else
				{
					if (tab == 1)
						url = guid + bonusUrl;
					else if (tab == 2)
						url = guid + bonusUrl;
				}
				// The dialog size is fixed at 485 by 285 regardless of the geometry that
				// paymentSetRequest stored.
				int w = 485;
				int h = 285;
				new NewPaymentDialog(mSingleton, url, w, h).show();
			}
			else if (msg.arg1 == COMMAND_COUPONSET_REQUEST)
			{
				// The query string collects sid, redeem_form, and the guid and app version when
				// they can be read. Each lookup has its own catch, so a failed lookup just omits
				// that parameter.
				String androidID = Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				String request = "sid=" + androidID + "&redeem_form=1";

				try
				{
					SharedPreferences prefs = mSingleton.getSharedPreferences("MyCountry_guid",Context.MODE_PRIVATE);
					String guid = prefs.getString("MC_guid", null);
					if (guid != null)
						request += "&guid=" + guid;
				}
				catch (Exception ex) {}
				try
				{
					String appVer = mSingleton.getPackageManager().getPackageInfo(mSingleton.getPackageName(), 0).versionName;
					request += "&version=" + appVer;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The whole query is encrypted, base64-encoded and then URL-encoded, so it reaches
				// the server as the single opaque parameter a.
				byte[] secured = SDLMain.encrypt(request, "COUPON_KEY_PLACEHOLDER");
				String url = "http://game.example/coupon.php?a=" + URLEncoder.encode(SDLMain.encode64(secured));
				int w = couponSetW;
				int h = couponSetH;
				new CouponSetDialog(mSingleton, url, w, h).show();
			}else if (msg.arg1 == COMMAND_OFFERWALL_LEVELINFO || msg.arg1 == COMMAND_TWITTER_REQUEST)
			{

			}
			else if (msg.arg1 == COMMAND_SHOW_TOAST)
			{
				try
				{
					// msg.obj must be a String, because it is cast directly; any exception from
					// building or showing the toast is only printed.
					Toast.makeText(mSingleton, (String)msg.obj, Toast.LENGTH_SHORT).show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (msg.arg1 == COMMAND_FAQ_REQUEST)
			{
				// getPackageInfo throws when the Facebook app package is not installed, so the
				// catch doubles as the not-installed branch. That branch falls back to the
				// comm_url activity preference and does nothing when it is empty.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				try {
					IntLog.d("SOCNETS", "Trying katana");
					mSingleton.getPackageManager().getPackageInfo("com.facebook.katana", 0);
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/267030653460609"));
					startActivity(intent);
				}
				catch (Exception ex)
				{
					IntLog.d("SOCNETS", "Exception");
					intent = new Intent(Intent.ACTION_VIEW);
					SharedPreferences sp = mSingleton.getPreferences(Context.MODE_PRIVATE);
					String url = sp.getString("comm_url", "");
					if (url.length()>0)
					{
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				}
			}
			else if (msg.arg1 == COMMAND_MORE_GAMES_REQUEST)
			{
				IntLog.d("MC_dev", "Trying to show More Games window");
				long aTimeNow = System.currentTimeMillis();
				if (aTimeNow - mMoreShown < 3000)
				{
					
				}
			}
			else if (msg.arg1 == COMMAND_SHOW_OFFERS_REQUEST)
			{
			}
			else if (msg.arg1 == COMMAND_TEXT_INPUT_REQUEST)
			{
				// text is assigned before show() because TextInputDialog.onCreate reads it when
				// the dialog is first shown.
				TextInputDialog dialog = new TextInputDialog(mSingleton);
				dialog.text = (String)msg.obj;
				dialog.show();
			}
			else if (msg.arg1 == COMMAND_LIKE_GAME_REQUEST)
			{
				IntLog.d("MC_dev","LIKE request");
				// Unlike the FAQ branch, both paths here only build the intent, and one
				// startActivity call after the try opens either the app page or the web page.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				try {
					IntLog.d("SOCNETS", "Trying katana");
					mSingleton.getPackageManager().getPackageInfo("com.facebook.katana", 0);
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/267030653460609"));
				}
				catch (Exception ex)
				{
					IntLog.d("SOCNETS", "Exception");
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.facebook.com/RuleKingdom"));
				}
				startActivity(intent);
			}
		}
	};

	/**
	 * Back is ignored completely until the splash video has ended. After that, ReferralHelper gets
	 * the first chance to consume it, and only an unconsumed press finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (SDLMain.mVideoEnded)
		{
			if (!ReferralHelper.OnBackPressed())
				super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While the splash video is still playing, the back key is reported as handled so it never
		// reaches the default handling. Other keys go to funHelper first, when it exists.
		if (keyCode == KeyEvent.KEYCODE_BACK && !SDLMain.mVideoEnded) {
			return true;
		}

		IntLog.d("FUNZAY", "onkeydown");
		if (funHelper==null || !funHelper.OnKeyDown(keyCode, event))
		{
			IntLog.d("FUNZAY", "onkeydown other");
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the current Activity state
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the listener before starting the native test so that endedTest, called later with the
	 * result, has somewhere to report; a newer call replaces an older listener.
	 */
	public void startTest(TestsListener theListener, int theTestType)
	{
		mListener = theListener;
		SDLMain.startTest(theTestType);
	}

	public TestsListener mListener = null;

	/**
	 * Reports to the last listener given to startTest, always passing 0 as the first argument;
	 * with no listener the result is dropped.
	 */
	public void endedTest(int theTestType, int theResultCode)
	{
		if (mListener != null)
		{
			mListener.TestFinished(0, theTestType, theResultCode);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	Log.d("MCTest","*** onCreate");
		IntLog.d("MC_dev", "onCreate(): " + savedInstanceState);
		SDLMain.crashlyticsLogInfo("SDLActivity: OnCreate");

		super.onCreate(savedInstanceState);

		IntLog.d("MC_dev", "mSingleton = " + (mSingleton!=null?"not null":"null"));
		mSingleton = this;
		
		InnoLicenseChecker.OnCreate();
		mHandler = new Handler();
		mPurchaseObserver = new MyCountryPurchaseObserver(mHandler);
		mNewBilling = new Billing_v3(mSingleton);
		TwitFabric.Init(this);
		
		mFB = new FBInterface();

		String requestID = null;
		ReferralHelper.OnCreate(this);
		// first_loading defaults to 1, so a missing setting reports the first-load screen.
		if (SDLMain.GetSetting_Int("first_loading", "", 1) == 1)
		{
			ReferralHelper.ReportScreen("GameStart_FirstLoad");
		}
		else
			ReferralHelper.ReportScreen("GameStart");
		// The launch intent goes through the same path as later intents, so a deep link or
		// cr_intent in the launch intent is either handled or saved in delayedIntent.
		onNewIntent(getIntent());
		if (mFB!=null)
			mFB.OnCreate(savedInstanceState, requestID);
		

		// Replaces the main thread policy with one that detects nothing, so network calls made on
		// the UI thread are not flagged or stopped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
		ResponseHandler.register(mPurchaseObserver); 
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		mSurface = new SDLSurface(getApplication());
		setContentView(mSurface);
		videoSplash = new ShowVideoSplash(this);

		IntLog.d("SDL", "is tablet1 = "+mSingleton.getResources().getBoolean(R.bool.isTablet));
		boolean setPortrait = true;
		
		if (setPortrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		manager = getApplication().getResources().getAssets();
		mPurchaseDatabase = PurchaseDatabase.GetInstance(this);

		// The observer thread starts here; onStop stops it and onStart restarts it, so at most one
		// observer thread runs at a time through this field.
		mItemObserver = new ItemStateObserver();
		mItemObserverThread = new Thread(mItemObserver);
		mItemObserverThread.start();

		prefTwitter = getSharedPreferences("twitterPrefs", MODE_PRIVATE);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; the copy of
		// the launch intent lets RestartGame relaunch with the same data.
		restartIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_IMMUTABLE);
		
		// Asks the launcher to add a home-screen shortcut, only until the shortcut_installed flag
		// has been set.
		createMCShortcut();
		
		PlayServiceHelper.Init(this);
		NativeNearbyHelper.mInstance.Init(this);

		// Reads only the first line of /proc/meminfo and keeps the last run of digits on it. For
		// "MemTotal: 3906124 kB" that is 3906124 kB, about 3814.6 MB. Below 512 MB the
		// lowmem_device setting is set to 1.
		try {
		    RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
		    String load = reader.readLine();
		 
		    // The last number on the first line is the total memory in kB
		    Pattern p = Pattern.compile("(\\d+)");
		    Matcher m = p.matcher(load);
		    String value = "";
		    while (m.find()) {
		       value = m.group(1);
		    }

		    reader.close();

		    // If the line holds no digits, value stays "" and parseDouble throws
		    // NumberFormatException, which the IOException catch does not cover.
		    double totRam = Double.parseDouble(value);
		  
		    double mb = (totRam / 1024.0);
		    if (mb < 512)
		    	SDLMain.SetSetting_Int("lowmem_device", "", 1);
		  
		    IntLog.d("MC_dev", "MEM: " + mb);
		} catch (IOException ex) {
		    ex.printStackTrace();
		}
		
		Ringer.Init();
		IntLog.d("MC_dev", "onCreate() Ended");
	}

	/**
	 * The shortcut_installed flag is written even when the broadcast throws, so the install is
	 * attempted at most once.
	 */
	public void createMCShortcut()
	{
		if (LocalSettings.GetSetting("shortcut_installed",0)==0)
		{
	        try
	        {
	            Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
	            // duplicate=false asks the launcher not to add a second copy if one already
	            // exists.
	            shortcutintent.putExtra("duplicate", false);
	            Intent intent = new Intent(getApplicationContext(), SDLActivity.class);
	            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
	            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
	            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
	            sendBroadcast(shortcutintent);
	        }
	        catch (Exception ex)
	        {
	        }
			LocalSettings.SetSetting("shortcut_installed",1);
		}
	}

	/**
	 * Every result is forwarded to each helper in turn, whatever requestCode it has; mFB and
	 * funHelper are skipped while null.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		PlayServiceHelper.OnActivityResult(requestCode, resultCode, data);
		NativeNearbyHelper.mInstance.OnActivityResult(requestCode, resultCode, data);
		FyberHelper.OnActivityResult(requestCode, resultCode, data);
		MCAccountManager.getInst().onActivityResult(requestCode, resultCode, data);
		TwitFabric.OnActivityResult(requestCode, resultCode, data);

		if (mFB!=null)
			mFB.onActivityResult(requestCode, resultCode, data);
		mNewBilling.ActivityResult(requestCode, resultCode, data);
		
		if (funHelper!=null)
			funHelper.OnActivityResult(requestCode, resultCode, data);
		
		// A result with the Facebook Like request code is reported to native code with the button
		// id saved in activeNativeFbLike, and that id is then reset to 0; before SDLMain.mainInit
		// the result is not reported.
		if (FacebookSdk.isFacebookRequestCode(requestCode))
		{
			if (requestCode == CallbackManagerImpl.RequestCodeOffset.Like.toRequestCode())
			{
				if (SDLMain.mainInit)
				{
					IntLog.v("MC_dev", "onActivityResult() completed FB Like from button " + SDLMain.activeNativeFbLike);
					SDLMain.mcNativeFbLikeClicked(SDLMain.activeNativeFbLike);
					SDLMain.activeNativeFbLike = 0;
				}
			}
		}
	}



	/**
	 * Returns "" when no guid is stored or when the preferences cannot be read, never null.
	 */
	public String getGUID()
	{
		String guid = "";
	    try 
	    {
	    	SharedPreferences prefs = mSingleton.getSharedPreferences("MyCountry_guid",Context.MODE_PRIVATE);
	        guid = prefs.getString("MC_guid", guid);
	    }
	    catch (Exception ex) {}
	    return guid;
	}

	/**
	 * Parses URL parameter into bundle object
	 * @param theURL URL
	 * @return Bundle with the parsed key/value pairs
	 */
	public static Bundle GetBundleFromURL(String theURL)
	{
		// Parses a string in the form key___value]key___value. For example, "a___1]b___2" yields
		// {a=1, b=2}.
		Bundle aMap = new Bundle();
		IntLog.d("MC_dev", "parsing url: " + theURL);
		String aParams[] = theURL.split("]");

		for (int i = 0; i < aParams.length; i++)
		{
			String aKey[] = aParams[i].split("___");
			// Only pieces that split into exactly two parts are kept; for example, "a___b___c" and
			// a piece with no separator are skipped.
			if (aKey.length==2)
			{
				IntLog.d("MC_dev", "key " + aKey[0] + ", value "+ aKey[1]);
				aMap.putString(aKey[0],aKey[1]);
			}
		}
		return aMap;
	}

	/**
	 * Returns URL params in form of list: param1 -> val1, ...
	 * Ignores action,sanity params
	 */
	public static Map<String,String> GetMapFromURL(String theURL)
	{
		Map<String,String> aMap = new HashMap<String,String>();
		// Splits a standard query string on &; for example, "action=x&id=5&k" yields {id=5},
		// because action is filtered out and k has no value.
		String aParams[] = theURL.split("\\&");

		for (int i = 0; i < aParams.length; i++)
		{
			// A piece such as "k=" splits to one element, since split drops trailing empty
			// strings, and "a=b=c" splits to three, so both are dropped by the length check.
			String aKey[] = aParams[i].split("=");
			if (aKey.length==2)
			{
				//skip some params
				if ((aKey[0].equals("action") )||(aKey[0].equals("sanity") ))
					continue;
				aMap.put(aKey[0],aKey[1]);
			}
		}
		return aMap;
	}


	/**
	 * The share fields are stored in statics for whatever later handles the command; a
	 * sendToFacebook value of 0 posts the Facebook command and any other value posts the Twitter
	 * command.
	 */
	public void facebookRequest(String nfbPicture, String nfbCaption, String nfbDescription, int ID, int sendToFacebook)
	{
		fbPicture = nfbPicture;
		fbCaption = nfbCaption;
		fbDescription = nfbDescription;
		fbID = ID;
		if (sendToFacebook == 0)
			mSingleton.sendCommand(COMMAND_FACEBOOK_REQUEST, "");
		else
			mSingleton.sendCommand(COMMAND_TWITTER_REQUEST, "");
	}

	public static void rateRequest()
	{
		mSingleton.sendCommand(COMMAND_RATE_REQUEST, "");
	}

	public static void faqRequest()
	{
		mSingleton.sendCommand(COMMAND_FAQ_REQUEST, "");
	}

	public static void likeGameRequest()
	{
		mSingleton.sendCommand(COMMAND_LIKE_GAME_REQUEST, "");
	}


	/**
	 * The statics are written before the message is posted, so handleMessage sees these values
	 * unless another blogRequest runs in between.
	 */
	public static void blogRequest(int x, int y, int w, int h, int num, String url)
	{
		blogX = x;
		blogY = y;
		blogW = w;
		blogH = h;
		mBlogNum = num;
		mBlogURL = url;
		mSingleton.sendCommand(COMMAND_BLOG_REQUEST, "");
		IntLog.d("MC_dev", "Blog req2: "+mBlogNum+" url:" + mBlogURL);
	}

	public static void moreGamesRequestKorean()
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://partner.example/mobile/index.html?gid=rtk"));
		mSingleton.startActivity(i);	
	}

	public static void moreGamesRequest()
	{
		mSingleton.sendCommand(COMMAND_MORE_GAMES_REQUEST, "");
	}

	public static void showOffers()
	{
		mSingleton.sendCommand(COMMAND_SHOW_OFFERS_REQUEST, "");
	}


	/**
	 * The socnet argument is stored in couponTabToOpen, not in couponSocnet.
	 */
	public static void couponGetRequest(int tab, int x, int y, int w, int h, int socnet)
	{
		couponGetX = x;
		couponGetY = y;
		couponGetW = w;
		couponGetH = h;
		couponGetTab = tab;
		couponTabToOpen = socnet;
		mSingleton.sendCommand(COMMAND_COUPONGET_REQUEST, "");
	}

	public static void couponSetRequest(int x, int y, int w, int h)
	{
		couponSetX = x;
		couponSetY = y;
		couponSetW = w;
		couponSetH = h;
		mSingleton.sendCommand(COMMAND_COUPONSET_REQUEST, "");
	}

	/**
	 * A tab of 0 still records the geometry but posts no command, so no payment dialog is shown.
	 */
	public static void paymentSetRequest(int tab, int x, int y, int w, int h)
	{
		paymentSetX = x;
		paymentSetY = y;
		paymentSetW = w;
		paymentSetH = h;
		paymentSetTab = tab;
		if (paymentSetTab != 0)
			mSingleton.sendCommand(COMMAND_NEW_PAYMENT_REQUEST, "");
	}
	
	public void textInputRequest(String text) {
		mSingleton.sendCommand(COMMAND_TEXT_INPUT_REQUEST, text);
	}

	public static void facebookPicture(Bitmap b)
	{
		facebookBitmap = b;
		mSingleton.sendCommand(COMMAND_FACEBOOK_PICTURE, "");
	}


	// Extracts the afb= command and val= value from a blog URL and passes them to native code
	public static int ParseBlogCommand(String url)
	{
		int pos = url.indexOf("afb=");
		int pos1 = url.indexOf("&", pos);
		if (pos1 < 0) pos1 = url.length();
		String aCommand = url.substring(pos + 4, pos1);
		pos = url.indexOf("val=");
		pos1 = url.indexOf("&", pos);
		if (pos1 < 0) pos1 = url.length();
		String aVal = url.substring(pos + 4, pos1);
		IntLog.d("MCdev3", "Got new command: " + aCommand + " " + aVal);
		int aIntCommand = 0;
		int aIntVal = 0;
		try
		{
			aIntCommand = Integer.parseInt(aCommand);
			aIntVal = Integer.parseInt(aVal);
		}
		catch (Exception ex)
		{
		}
		SDLMain.mcAddAction(aIntCommand, aIntVal);
		return aIntCommand;
	}

	/**
	 * Looks up the key "fb_" plus the guid in the MCGUID_FBID preferences; returns "" when the key
	 * is missing or the read throws.
	 */
	static String UncacheUserID_FBid(long guid)
	{
		String s = "";
		try
		{
			SharedPreferences prefs = mSingleton.getSharedPreferences("MCGUID_FBID", Context.MODE_PRIVATE);
			s = prefs.getString("fb_" + guid, "");
		}
		catch (Exception ex) {}
		return s;
	}

	/**
	 * commit writes synchronously on the calling thread, so the id is saved on disk before this
	 * method returns.
	 */
	static void CacheUseID_FBid(long guid, String fb_id)
	{
		IntLog.d("gauth", "Caching fb id: " + guid + " - " + fb_id);
		try 
		{
			SharedPreferences prefs = mSingleton.getSharedPreferences("MCGUID_FBID", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("fb_" + guid, fb_id);
			edit.commit();
		}
		catch (Exception ex)
		{
			IntLog.d("MC", "Save param failed: " + ex.toString());
		}
	}

	public static void ResetOrientation()
	{
	}
	
	@Override
	protected void onPause() {
		IntLog.d("MC_dev", "onPause()");
		
		SDLMain.crashlyticsLogInfo("SDLActivity: OnPause");
		
		SDLMain.mcScreenEvent(0);
		
		// isInMultiWindowMode exists only from API level N, and the version check short-circuits
		// before it is called on older devices.
		if (!isInKnoxMode && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()))
		{
			IntLog.d("MC_dev", "onPause() Pausing C++ thread");
			SDLMain.mcPauseEvent(1);
		}
		else
			pausedInKnoxMode = true;
		
		super.onPause();

		AppEventsLogger.deactivateApp(this);
		IntLog.d("MC_dev", "onPause(), videoEnded: " + SDLMain.mVideoEnded);
		if (!SDLMain.mVideoEnded && videoSplash != null)
		{
			IntLog.d("MC_dev", "videoSplash pause");
			if (videoSplash.mp != null)
			{
				try
				{
					videoSplash.mp.pause();
				}
				catch (Exception ex){
					IntLog.d("MC_dev", "Failed to pause video during onPause(): " + ex.toString());
				}
			}
		}
	}



	@Override
	protected void onNewIntent(Intent intent)
	{
		IntLog.v("SDL","onNewIntent()");
		IntLog.v("Intents","onNewIntent() with intent: " + intent);
		IntLog.v("Intents","onNewIntent() with intent extras: " + intent.getExtras());
		
		DevToDevPushManager.setIntent(intent);

		if (intent.getExtras() != null)
		{
			Set<String> keys = intent.getExtras().keySet();
			for (String key : keys) {
				IntLog.d("Intents","" + key + " = " + intent.getStringExtra(key));
			}
			
			// When both a cr_intent extra and a data URI are present, the URI branch below runs
			// later and replaces delayedIntent.
			if (intent.hasExtra("cr_intent"))
			{
				delayedIntent = null;
				if (SDLMain.mainInit)
					SDLMain.mcNewIntent(intent.getStringExtra("cr_intent"));
				else 
					delayedIntent = intent.getStringExtra("cr_intent");
			}
		}
		else
		{	
			IntLog.d("Intents","No start intent extras");
		}
		
		Uri intentUri = intent.getData();
		IntLog.d("Intents","onResume with intent data: " + intentUri);
		
		
		// The comparison is by reference, so only the very same Uri object as last time is
		// skipped; an equal Uri carried by a new intent is handled again.
		if (intentUri!=null&& intentUri!=currentUri)
		{

			IntLog.d("MC_dev", "New intent: " + intentUri.toString());
			
			String requestIdParam = intentUri.getQueryParameter("request_ids");
			if (requestIdParam != null)
			{
				// Only the first id of a comma list is used; for example, "111,222" gives "111".
				String requestID = requestIdParam.split(",")[0];
				if (mFB!=null)
					mFB.SetNewRequest(requestID);
			}
			else
			{
				
				delayedIntent = null;
				if (SDLMain.mainInit)
					SDLMain.mcNewIntent(intentUri.toString());
				else 
					delayedIntent = intentUri.toString();
				
			}
						
		}
		currentUri = intentUri;
	}
	private Uri currentUri = null;

	@Override
	protected void onResume() {
		IntLog.d("MC_dev", "onResume()");
		SDLMain.crashlyticsLogInfo("SDLActivity: OnResume");
		
		if (funHelper!=null)
			funHelper.OnResume();
		
		ReferralHelper.OnResume(this);

		try
		{
			AppEventsLogger.activateApp(this);
		}
		catch (Exception ex) {}
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancelAll();
				
		if (SDLSurface.mHasFocusNow)
			SDLMain.mcScreenEvent(1);
		// With a surface present, native code is signalled through a flag; without one, rendering
		// is restored through mcRenderRestore.
		if (mSurface != null)
		{
			SDLMain.mcSetFlags(1432, 1);
		}
		else
			SDLMain.mcRenderRestore();
		IntLog.d("MC_dev", "onResume() Resuming C++ thread");
		SDLMain.mcPauseEvent(0);
		if (SDLMain.mainInit)
			playerLevelInfo();
		super.onResume();
		IntLog.d("MC_dev", "onResume(): videoEnded " + SDLMain.mVideoEnded);
		if (!SDLMain.mVideoEnded && videoSplash != null)
		{
			IntLog.d("MC_dev", "videoSplash resume");
			if (videoSplash.mp != null)
			{
				try
				{
					videoSplash.mp.start();
				}
				catch (Exception ex){
					IntLog.d("MC_dev", "Failed to resume video during onResume(): " + ex.toString());
				}
			}
		}
	}

	/**
	 * The package name is a fixed literal, so the result depends only on whether that literal
	 * contains the substring tested; for the name given here it is false.
	 */
	public static boolean IsFortumo()
	{
		String aName = "com.elravo.cloudraiders";
		boolean aIsFortumo = false;
		if(aName.contains("fortumo"))
			aIsFortumo=true;
		return aIsFortumo;
	}

	@Override
	protected void onStart() {
		IntLog.d("MC_dev", "onStart()");
		SDLMain.crashlyticsLogInfo("SDLActivity: OnStart");
		if (!mIsLibraryLoaded)
		{
			String aLibraryName = AutoUpgrade.GetLibraryName();
			IntLog.d("libso", "Library name to load: " + aLibraryName);
			System.loadLibrary("fmod");
			if (aLibraryName.equals("kingdom"))
				System.loadLibrary(aLibraryName);
			else
			{
				String aFullPath = mSingleton.getFileStreamPath(aLibraryName).getPath();
				IntLog.d("libso", "Loading library from path: " + aFullPath);
				System.load(aFullPath);
			}
		}
		if (pausedInKnoxMode)
			pausedInKnoxMode = false;
		super.onStart();
		PlayServiceHelper.OnStart();
		NativeNearbyHelper.mInstance.OnStart();
		ReferralHelper.OnStart(this);
		IntLog.d("MC_dev", "onStart() ResponseHandler.register");
		ResponseHandler.register(mPurchaseObserver); 
		IntLog.d("MC_dev", "onStart() Pausing C++ thread");
		SDLMain.mcPauseEvent(1);
		
		// onStop nulls the observer thread after joining it, so a null here means the observer
		// must be started again with running set back to true.
		if (mItemObserverThread == null)
		{
			IntLog.d("MC_dev", "onStart() Restarting item observer");
			mItemObserver.running = true;
			mItemObserverThread = new Thread(mItemObserver);
			mItemObserverThread.start();
		}
		
		// A native thread that has already ended cannot be restarted, so it is dropped and a new
		// SDLMain thread is created below.
		if (mSDLThread != null && !mSDLThread.isAlive())
		{
			IntLog.d("MC_dev", "onStart() C++ thread has finished in the past, restarting");
			mSDLThread = null;
		}

		if (mSDLThread == null)
		{
			IntLog.d("MC_dev", "onStart() Creating C++ thread");
			// Create SDL thread
			mSDLThread = new Thread(new SDLMain(), "SDLThread");
			mSDLThread.start();
		}
		else if (SDLMain.mainInit)
		{
		}
	}

	private void trackDownload(String appId) {
	}


	/**
	 * Sends one GET ping carrying the package name, a device id and the app version. The device id
	 * is the lower-cased IMEI, or ANDROID_ID when no IMEI is available. The firstping flag in the
	 * package-named preferences stays true until a ping gets HTTP 200, so every ping up to the
	 * first successful one reports firststart=true.
	 */
	public void SOMADLTracking(final Context context)
	{
		if (context == null)
			Log.e("SOMA", "Received uninitialized context!");
		else
		{
			String UDID = null;
			try
			{
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null)
				{
					String imei = telephonyManager.getDeviceId();
					if (imei != null)
						UDID = imei.toLowerCase();
				}
				if (UDID == null || UDID.length() == 0)
				{
					IntLog.d("MC_dev", "No IMEI/MEID found, using ANDROID_ID instead");
					UDID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				}
			} catch (Exception e) {
			}
			if (UDID == null)
				UDID = "0000000000000000";

			HttpURLConnection connection = null;
			InputStream inB = null;
			try {
				// App name
				String p = context.getPackageName();  
				PackageInfo pi = context.getPackageManager().getPackageInfo(p, 0);
				String appName = pi.packageName;
				String appVersion = pi.versionName;

				// remember in shared preferences whether the first ping was sent
				final String settingsFile = appName;
				boolean firststart = context.getSharedPreferences(settingsFile, Context.MODE_PRIVATE).getBoolean("firstping", true);

				StringBuffer aurl = new StringBuffer("http://soma.smaato.net/oapi/dl.jsp");
				aurl.append("?app=").append(URLEncoder.encode(appName, "UTF-8"));
				aurl.append("&ownid=").append(UDID);
				aurl.append("&version=").append(URLEncoder.encode(appVersion, "UTF-8"));
				aurl.append("&firststart=").append(String.valueOf(firststart));

				String theping = aurl.toString();
				IntLog.v("SOMA", "Download tracking ping: " + theping);

				// Connect and ping
				connection = (HttpURLConnection) new URL(theping).openConnection();
				connection.setRequestMethod("GET");
				// Only the connect timeout is set, at 10 seconds; reading the response is not
				// given a timeout here.
				connection.setConnectTimeout(10000);
				connection.connect();
				inB = connection.getInputStream();
				final int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					if (firststart)
					{
						firststart = false;
						final SharedPreferences.Editor editor = context.getSharedPreferences(settingsFile, Context.MODE_PRIVATE).edit();
						editor.putBoolean("firstping", firststart);
						editor.commit();
					}

					IntLog.v("SOMA", "Success");
				}
			} catch (Exception e) {
				Log.e("SOMA", "" + e.getMessage());
			} finally {
				// The stream and the connection are released in finally, so they are closed even
				// when the request or preference write throws.
				if (inB != null) try { inB.close(); } catch (IOException ignore) {}
				if (connection != null) connection.disconnect();
			}
		}
	}	

	@Override
	protected void onStop() {
		IntLog.d("MC_dev", "onStop()");
		SDLMain.crashlyticsLogInfo("SDLActivity: OnStop");
		
		if (pausedInKnoxMode)
		{
			IntLog.d("MC_dev", "onStop() Pausing C++ thread");
			SDLMain.mcPauseEvent(1);
		}
		
		super.onStop();
		PlayServiceHelper.OnStop();
		NativeNearbyHelper.mInstance.OnStop();
		ReferralHelper.OnStop(this);
		ResponseHandler.unregister(mPurchaseObserver);

		IntLog.d("MC_dev", "onStop() Stopping mItemObserverThread");
		mItemObserver.running = false;
		if (mItemObserverThread != null)
		{
			try
			{
				mItemObserverThread.join();
				mItemObserverThread = null;
			}
			catch (Exception ex)
			{
				IntLog.d("MC_dev", "onStop() Failed to stop");
			}
		}
		IntLog.d("MC_dev", "onStop() Stopped mItemObserverThread");
		Ringer.Deinit();
		IntLog.d("MC_dev", "onStop() Completed");
	}

	private void checkForCrashes() {
		IntLog.d("MC_dev", "Registering for hockey crashes");
	}

	private void checkForUpdates() {
		IntLog.d("MC_dev", "Checking for hockey updates");
	}

	/**
	 * Schedules the relaunch intent for two seconds from now with an RTC alarm and then exits the
	 * process with status 2, so the game comes back as a fresh process.
	 */
	public static void RestartGame()
	{
		IntLog.d("MC_dev", "RestartGame() called");
		AlarmManager mgr = (AlarmManager) mSingleton.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mSingleton.restartIntent);
		System.exit(2);
	}
	
	@Override
	protected void onDestroy() {
		IntLog.d("MC_dev", "onDestroy()");
		SDLMain.crashlyticsLogInfo("SDLActivity: OnDestroy");

		try
		{
			if (funHelper != null)
				funHelper.OnDestroy();
		}
		catch (Exception e)
		{
			IntLog.d("MC_dev", "onDestroy() funHelper.OnDestroy failed with " + e);
		}

		IntLog.d("MC_dev", "onDestroy() Resuming C++ thread");
		SDLMain.mcPauseEvent(0);

		IntLog.d("MC_dev", "onDestroy() Sending quit message");
		SDLMain.mcSetFlags(948, 1);
		SDLActivity.nativeQuit();
		SDLMain.VideoEnded();
		
		SDLMain.isDestroying = true;
		if (mSDLThread != null)
		{
			try
			{
				IntLog.d("MC_dev", "onDestroy() Waiting for C++ thread to end");
				mSDLThread.join();
			}
			catch (Exception ex)
			{
				IntLog.d("MC_dev", "onDestroy() Problem stopping thread: " + ex);
			}
			mSDLThread = null;
			IntLog.d("MC_dev", "onDestroy() Finished closing C++ thread");
		}
		SDLMain.isDestroying = false;
		
		super.onDestroy();

		InnoLicenseChecker.OnDestroy();
        mPurchaseDatabase.close();
		ReferralHelper.OnDestroy(this);

		mNewBilling.Unbind();
		mItemObserver.running = false;
		System.exit(0);
	}

	/**
	 * Memory pressure levels are passed to native code only after it has initialised; earlier
	 * calls are dropped.
	 */
	@Override
	public void onTrimMemory(int level) 
	{
		IntLog.d("MC_dev", "onTrimMemory() " + level);
		SDLMain.crashlyticsLogInfo("SDLActivity: OnTrimMemory");
		
		if (SDLMain.mainInit)
			SDLMain.mcTrimMemory(level);
	}

	static int offerwallExp = 0;
	static int offerWallLevel = 0;

	public static void playerLevelInfo()
	{

	}

	public static void getCouponCode(final int socnet)
	{
	}

	/**
	 * obtainMessage reuses a message from the pool. Handling happens later on the handler's
	 * thread, so callers must not expect the command to have run when this returns.
	 */
	void sendCommand(int command, Object data) {
	    Message msg = commandHandler.obtainMessage();
	    msg.arg1 = command;
	    msg.obj = data;
	    commandHandler.sendMessage(msg);
	}

	/**
	 * A web view dialog driven by native code. After each redirect it reads mNewUrl and
	 * mContinueNavigation right after SDLMain.mcWebViewRedirect returns, so those fields must be
	 * set during that call. Dismissing the dialog notifies native code.
	 */
	public class AuthorizationWebView extends Dialog
	{
	    public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    private WebView mWebView;
	    private LinearLayout mContent;
	    private String mUrl;
	    private String mHeaderBlob;
	    private int mWidth;
	    private int mHeight;
	    
	    public String mNewUrl = "";
	    public boolean mContinueNavigation = false;
	    
	    public AuthorizationWebView(Context context, String url, String headerBlob, int aX, int aY, int aWidth, int aHeight)
	    {
	        super(context);
	    	mUrl = url;
	    	mHeaderBlob = headerBlob;
	    	mWidth = aWidth;
	    	mHeight = aHeight;
	    	this.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					IntLog.d("MC_dev","AuthorizationWebView: Dismissed");
			        if (SDLMain.mainInit)
			        	SDLMain.mcWebViewDismissed();
				}
			});
	    	IntLog.d("MC_dev","AuthorizationWebView: Started with width: " + mWidth + " and height: " + mHeight);
	    }
	    
	    protected void onCreate(Bundle savedInstanceState)
	    {
	    	
	        super.onCreate(savedInstanceState);
	        
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        lp.copyFrom(getWindow().getAttributes());
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	        getWindow().setAttributes(lp);
	        mContent = new LinearLayout(getContext());
	        mContent.setOrientation(LinearLayout.VERTICAL);
	        mContent.setPadding(0, 0, 0, 0);
	        mWebView = new WebView(getContext());
	        mWebView.setPadding(0, 0, 0, 0);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        mWebView.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onPageFinished(WebView view, String url) {
					IntLog.d("MC_dev","AuthorizationWebView: onPageFinished: " + url);
			        if (SDLMain.mainInit)
			        	SDLMain.mcWebViewLoaded(url, 1);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					IntLog.d("MC_dev","AuthorizationWebView: shouldOverrideUrlLoading " + url);
			        if (SDLMain.mainInit)
			        	SDLMain.mcWebViewRedirect(url);
			        boolean handled = true;
			        IntLog.d("MC_dev","AuthorizationWebView: result " + mNewUrl + " continue " + mContinueNavigation);
			        // Empty mNewUrl without continue dismisses the dialog; a non-empty mNewUrl is
			        // loaded instead of the requested URL; empty mNewUrl with continue returns
			        // false so the WebView follows the original URL.
			        if (mNewUrl.isEmpty() && !mContinueNavigation)
			        	dismiss();
			        else if (!mNewUrl.isEmpty())
			        {
			        	mWebView.loadUrl(mNewUrl);
			        }
			        else
			        	handled = false;
					return handled;
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					IntLog.d("MC_dev","AuthorizationWebView: onReceivedError " + errorCode + " on url: " + failingUrl + " desc: " + description + " errorcode: " + errorCode);
			        if (SDLMain.mainInit)
			        	SDLMain.mcWebViewLoaded(failingUrl, 0);
				}
			});
	        mWebView.getSettings().setSupportZoom(true);  
	        mWebView.getSettings().setUseWideViewPort(true); 
	        mWebView.getSettings().setLoadWithOverviewMode(true);
	        mWebView.getSettings().setDatabaseEnabled(true);
	        mWebView.getSettings().setDomStorageEnabled(true);
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        IntLog.d("MC_dev","AuthorizationWebView: Loading " + mUrl);
	        Map<String, String> extraHeaders = new HashMap<String, String>();
	        // mHeaderBlob holds name;value pairs separated by |. For example, "X-A; 1|X-B; 2"
	        // gives the headers X-A=1 and X-B=2; entries with no semicolon are ignored.
	        String data[] = mHeaderBlob.split(Pattern.quote("|"));
	        for (int i = 0; i < data.length; i++)
	        {
	        	String header = data[i];
	        	IntLog.d("MC_dev","AuthorizationWebView: Header " + header);
	        	int index = header.indexOf(';');
	        	if (index != -1)
	        	{
	        		String name = header.substring(0, index);
	        		// The value starts two characters after the semicolon, which skips a single
	        		// separating space; without that space, the first character of the value is
	        		// lost.
	        		String value = header.substring(index + 2);
	        		IntLog.d("MC_dev","AuthorizationWebView: Name '" + name + "' Value '" + value + "'");
	        		extraHeaders.put(name, value);
	        	}
	        }
	        mWebView.loadUrl(mUrl, extraHeaders);
	        mWebView.setLayoutParams(FILL);
	        mContent.addView(mWebView);
	        
	        addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	    }
	    
	    @Override
	    public void onBackPressed() {
	    	IntLog.d("MC_dev","AuthorizationWebView: OnBackPressed");
	    	dismiss();
	    }
	}
	
	/**
	 * A payment web page dialog. A URL containing close=123 dismisses it, sms: links are handed to
	 * the system, and every other link loads inside the view. Dismissal notifies native code
	 * through mcNativeCloseWindow.
	 */
	public class NewPaymentDialog extends Dialog
	{
		static final String DISPLAY_STRING = "touch";
	    public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    private WebView mWebView;
	    private LinearLayout mContent;
	    private String mUrl;
	    private int mWidth;
	    private int mHeight;
	    
	    public NewPaymentDialog(Context context, String url, int aWidth, int aHeight)
	    {
	        super(context);
	    	mUrl = url;
	    	mWidth = aWidth;
	    	mHeight = aHeight;
	    	this.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					IntLog.d("MC_dev", "DISMISSED");
			        if (SDLMain.mainInit)
					{
						IntLog.d("MC_dev", "mcNativeCloseWindow -> onBackPressed");
			        	SDLMain.mcNativeCloseWindow();
					}
				}
			});
	    }

	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        mContent = new LinearLayout(getContext());
	        mContent.setOrientation(LinearLayout.VERTICAL);
	        mContent.setPadding(0, 0, 0, 0);
	        mWebView = new WebView(getContext());
	        mWebView.setPadding(0, 0, 0, 0);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        final Activity activity = SDLActivity.mSingleton; 
	        mWebView.setWebChromeClient(new WebChromeClient()
	        {
	            @Override
	            public void onProgressChanged(WebView view, int progress)
	            {
	            	// WebView progress runs from 0 to 100, while Activity.setProgress expects 0 to
	            	// 10000; for example, 42 becomes 42000, which is above that range.
	            	SDLActivity.mSingleton.setProgress(progress * 1000);
	            }
	        });
	        mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					SDLMain.runUpdateThread();
			        if (url.contains("close=123")) {
						NewPaymentDialog.this.dismiss();
				        if (SDLMain.mainInit)
						{
							IntLog.d("MC_dev", "mcNativeCloseWindow -> shouldOverrideUrlLoading(" + url + ")");
						}
			        }
					else if (url.startsWith("sms:"))
					{
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						sendIntent.setData(Uri.parse(url));
						activity.startActivity(sendIntent);
						return true;
					}
					return false;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Show the local fallback page instead of the error
					mWebView.loadUrl("file:///android_asset/proxy.html");
					IntLog.d("MC_dev","NewPaymentDialog: onReceivedError");
					IntLog.d("MC_dev","desc: " + description + ", errorcode: " + errorCode);
				}
	        });
	        mWebView.setInitialScale(100);
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.loadUrl(mUrl);
	        mWebView.setLayoutParams(FILL);
	        mContent.addView(mWebView);
	        addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	    }
	}
	
	/**
	 * Only the first page loads in this dialog. Any navigation after that dismisses it and returns
	 * true, so the link is never followed, and dismissal notifies native code.
	 */
	public class CouponSetDialog extends Dialog
	{
		static final String DISPLAY_STRING = "touch";
	    public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    private WebView mWebView;
	    private LinearLayout mContent;
	    private String mUrl;
	    private int mWidth;
	    private int mHeight;
	    
	    public CouponSetDialog(Context context, String url, int aWidth, int aHeight)
	    {
	        super(context);
	    	mUrl = url;
	    	mWidth = aWidth;
	    	mHeight = aHeight;
	    	this.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					IntLog.d("MC_dev","DISMISSED");
			        if (SDLMain.mainInit)
					{
						IntLog.d("MC_dev","mcNativeCloseWindow -> onBackPressed");
			        	SDLMain.mcNativeCloseWindow();
					}
				}
			});
	    }

	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        mContent = new LinearLayout(getContext());
	        mContent.setOrientation(LinearLayout.VERTICAL);
	        mContent.setPadding(0, 0, 0, 0);
	        mWebView = new WebView(getContext());
	        mWebView.setPadding(0, 0, 0, 0);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        mWebView.setWebChromeClient(new WebChromeClient()
	        {
	            @Override
	            public void onProgressChanged(WebView view, int progress)
	            {
	            	SDLActivity.mSingleton.setProgress(progress * 1000);
	            }
	        });
	        mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					CouponSetDialog.this.dismiss();
			        if (SDLMain.mainInit)
					{
						IntLog.d("MC_dev", "mcNativeCloseWindow -> shouldOverrideUrlLoading(" + url + ")");
					}
			        return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Show the local fallback page instead of the error
					mWebView.loadUrl("file:///android_asset/proxy.html");
					IntLog.d("MC_dev","CouponSetDialog: onReceivedError");
					IntLog.d("MC_dev","desc: " + description + ", errorcode: " + errorCode);
				}
	        });
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.loadUrl(mUrl);
	        mWebView.setLayoutParams(FILL);
	        mContent.addView(mWebView);
	        addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	    }
	}

	/**
	 * A web view dialog with behaviour chosen by blogNum. Kind 400 does not notify native code
	 * when dismissed. Kind 550 can be closed neither by back nor by touching outside, only by a
	 * close=yes URL. Links can send afb commands, trigger a feed share, or open externally.
	 */
	public class BlogDialog extends Dialog
	{
		static final String DISPLAY_STRING = "touch";
	    public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    private WebView mWebView;
	    private LinearLayout mContent;
	    private String mUrl;
	    private int mWidth;
	    private int mHeight;
	    private int blogNum;
	    private float mDefScale;

	    public BlogDialog(Context context, String url, int aWidth, int aHeight, int theBlogNum, float theDefScale)
	    {
	        super(context);
	    	mUrl = url;
	    	mWidth = aWidth;
	    	mHeight = aHeight;
	    	blogNum = theBlogNum;
	    	mDefScale = theDefScale;
	    	this.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					IntLog.d("MC_dev", "DISMISSED");
			        if (SDLMain.mainInit)
					{
						IntLog.d("MC_dev", "mcNativeCloseWindow -> onBackPressed");
						if (blogNum != 400)
						{
				        	SDLMain.mcNativeCloseWindow();
						}
					}

				}
			});
	    	IntLog.d("MC_dev", "blog dialog started with width: " + mWidth + " and height: " + mHeight);
	    }

	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        lp.copyFrom(getWindow().getAttributes());
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	        getWindow().setAttributes(lp);
	        
			if (blogNum == 550)
				setCanceledOnTouchOutside(false);

	        mContent = new LinearLayout(getContext());
	        mContent.setOrientation(LinearLayout.VERTICAL);
	        mContent.setPadding(0, 0, 0, 0);
	        mWebView = new WebView(getContext());
	        mWebView.setPadding(0, 0, 0, 0);
	        // A non-default scale sets the initial zoom in percent; for example, 1.5 gives 150.
	        // Otherwise any positive blogNum pins the zoom at 100.
	        if (mDefScale != 1.0f)
	        	mWebView.setInitialScale((int)(100 * mDefScale));
	        else if (blogNum > 0)
	        	mWebView.setInitialScale(100);
	        	
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        mWebView.setWebChromeClient(new WebChromeClient()
	        {
	            @Override
	            public void onProgressChanged(WebView view, int progress)
	            {
	            	SDLActivity.mSingleton.setProgress(progress * 1000);
	            }
	        });
	        mWebView.setWebViewClient(new WebViewClient() {
	        	
	        	@Override
	        	public void onPageFinished(WebView view, String url) {
	        		IntLog.d("MC_dev", "onPageFinished: " + url);
	        		// Because shouldOverrideUrlLoading always returns true, followed links never
	        		// load in this view; onPageFinished only sees pages loaded through loadUrl,
	        		// such as the first URL or the fallback asset.
	        		if (url.contains("afb="))
	        		{
	        			ParseBlogCommand(url);
	        		}
	        		if (url.contains("close=yes"))
	        		{
	        			BlogDialog.this.dismiss();
	        		}
	        	}
	        	
	        	@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		IntLog.d("MC_dev", "shouldOverrideUrlLoading: " + url);
	        		if (url.contains("afb="))
	        		{
	        			ParseBlogCommand(url);
	        		}
	        		if (url.contains("close=yes"))
	        		{
	        			BlogDialog.this.dismiss();
	        		}
					// These checks are independent, so one URL can run a command, close the
					// dialog, share and open externally all at once.
					if (url.contains("fb://share?"))
					{
						SDLMain.mcShareFBFeed(url);
					}
	        		if (url.contains("open=yes"))
	        		{
	        			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	        		}

	        		return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
				{
					IntLog.d("MC_dev", "Webview received error: " + errorCode + " on url: " + failingUrl);
					mWebView.loadUrl("file:///android_asset/proxy.html");
					IntLog.d("MC_dev", "BlogDialog: onReceivedError");
					IntLog.d("MC_dev", "desc: " + description + ", errorcode: " + errorCode);
				}
	        });
	        mWebView.getSettings().setSupportZoom(true);  
	        mWebView.getSettings().setUseWideViewPort(true); 
	        mWebView.getSettings().setLoadWithOverviewMode(true);
	        mWebView.getSettings().setDatabaseEnabled(true);
	        mWebView.getSettings().setDomStorageEnabled(true);
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.loadUrl(mUrl);
	        IntLog.d("MC_dev", "Loading blog with url: " + mUrl);
	        mWebView.setLayoutParams(FILL);
	        mContent.addView(mWebView);
	        addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	    }

	    @Override
	    public void onBackPressed() {
	    	IntLog.d("MC_dev", "OnBackPressed");
	    	if (blogNum != 550)
	    		dismiss();
	    }

	}
	
	/**
	 * A terms or privacy page dialog. No WebViewClient is set, and dismissing it does not notify
	 * native code. Back and touches outside both close it; the default font size is 8.
	 */
	public class ToSPPDialog extends Dialog
	{
		static final String DISPLAY_STRING = "touch";
	    public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    private WebSettings mWebSettings;
	    private WebView mWebView;
	    private LinearLayout mContent;
	    private String mUrl;
	    private int mWidth;
	    private int mHeight;
	    private int blogNum;
	    private float mDefScale;

	    public ToSPPDialog(Context context, String url, int aWidth, int aHeight, int theBlogNum, float theDefScale)
	    {
	        super(context);
	    	mUrl = url;
	    	mWidth = aWidth;
	    	mHeight = aHeight;
	    	blogNum = theBlogNum;
	    	mDefScale = theDefScale;
	    	this.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					IntLog.d("MC_dev", "DISMISSED");
				}
			});
	    	IntLog.d("MC_dev", "blog dialog started with width: " + mWidth + " and height: " + mHeight);
	    }

	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        lp.copyFrom(getWindow().getAttributes());
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	        getWindow().setAttributes(lp);
	        
	        setCanceledOnTouchOutside(true);
	        
	        mContent = new LinearLayout(getContext());
	        mContent.setOrientation(LinearLayout.VERTICAL);
	        mContent.setPadding(0, 0, 0, 0);
			mWebView = new WebView(getContext());
	        mWebView.setPadding(0, 0, 0, 0);
	        mWebSettings = mWebView.getSettings();
	        mWebSettings.setDefaultFontSize(8);
	        
	        if (mDefScale != 1.0f)
	        	mWebView.setInitialScale((int)(100 * mDefScale));
	        else if (blogNum > 0)
	        	mWebView.setInitialScale(100);
	        	
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        mWebView.setWebChromeClient(new WebChromeClient()
	        {
	            @Override
	            public void onProgressChanged(WebView view, int progress)
	            {
	            	SDLActivity.mSingleton.setProgress(progress * 1000);
	            }
	        });
	        mWebView.loadUrl(mUrl);
	        IntLog.d("MC_dev", "Loading TOS/PP "+mUrl);
	        mWebView.setLayoutParams(FILL);
	        mContent.addView(mWebView);
	        addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	    }

	    @Override
	    public void onBackPressed() {
	    	dismiss();
	    }

	}
	
	/**
	 * A web login dialog that notifies native code through TwitterClosed when it is dismissed or
	 * cancelled. Links load inside the view because shouldOverrideUrlLoading returns false.
	 */
	public class TwitterLoginDialog extends Dialog
	{
		private boolean received = false;
	    public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    private WebView mWebView;
	    private LinearLayout mContent;
	    private String mUrl;
	    private int mWidth;
	    private int mHeight;
	    
	    public TwitterLoginDialog(Context context, String url, int aWidth, int aHeight)
	    {
	        super(context);
	    	mUrl = url;
	    	mWidth = aWidth;
	    	mHeight = aHeight;
	    }
	    
	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        mContent = new LinearLayout(getContext());
	        mContent.setOrientation(LinearLayout.VERTICAL);
	        mContent.setPadding(0, 0, 0, 0);
	        mWebView = new WebView(getContext());
	        mWebView.setPadding(0, 0, 0, 0);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					SDLMain.TwitterClosed();
				}
			});
	        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					SDLMain.TwitterClosed();
				}
			});
	        mWebView.setWebChromeClient(new WebChromeClient()
	        {
	            @Override
	            public void onProgressChanged(WebView view, int progress)
	            {
	            	SDLActivity.mSingleton.setProgress(progress * 1000);
	            }
	        });
	        mWebView.setWebViewClient(new WebViewClient() {
	        	@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		return false;
				}

	        	@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {

					IntLog.d("MC_dev", "onPageStarted " + url);
					if (url.contains("auth.success"))
					{
						shouldOverrideUrlLoading(view, url);
					}
					else
						super.onPageStarted(view, url, favicon);
				}

                @Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Show the local fallback page instead of the error
					mWebView.loadUrl("file:///android_asset/proxy.html");
					IntLog.d("MC_dev","TwitterLoginDialog: onReceivedError");
					IntLog.d("MC_dev","desc: " + description + ", errorcode: " + errorCode);
				}
	        });
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.loadUrl(mUrl);
	        mWebView.setLayoutParams(FILL);
	        mContent.addView(mWebView);
	        addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	    }
	    }
	// Audio
	
	private static Thread mAudioThread;
	/**
	 * The sample buffer returned to native code by audioInit: a short[] for 16-bit audio or a
	 * byte[] for 8-bit audio.
	 */
	private static Object buf;
	private static AudioTrack mAudioTrack;
	
	/**
	 * GL calls are forwarded to the static surface, so mSurface must already exist; onCreate
	 * creates it.
	 */
	public static boolean createGLContext(int majorVersion, int minorVersion) {
	    return SDLActivity.mSurface.initEGL(majorVersion, minorVersion);
	}

	public static void destroyGLContext() {
	    SDLActivity.mSurface.destroyEGL();
	}
	
	public static void flipBuffers() {
	    SDLActivity.mSurface.flipEGL();
	}

	public static void setActivityTitle(String title) {
		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_CHANGE_TITLE, title);	    
	}

	/**
	 * The buffer size is raised to at least the platform minimum, rounded up to whole frames. For
	 * example, stereo 16-bit has 4-byte frames, so a 7056-byte minimum becomes (7056+3)/4 = 1764
	 * frames. A request of 1024 frames is then raised to 1764.
	 */
	public static Object audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
	    int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
	    int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
	    int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);
	    
	    IntLog.d("MC_dev", "SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit")
	    		+ " " + (sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");
	    
	    // Let the user pick a larger buffer if they really want -- but ye
	    // gods they probably shouldn't, the minimums are horrifyingly high
	    // latency already
	    desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);
	    
	    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
	            channelConfig, audioFormat, desiredFrames * frameSize, AudioTrack.MODE_STREAM);
	    
	    audioStartThread();
	    
	    IntLog.d("MCdev", "SDL audio: got " + ((mAudioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + (mAudioTrack.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");

	    if( is16Bit ) {
	    	// The array holds samples, not frames: frames times channel count, for example 1764 ×
	    	// 2 = 3528 shorts.
	    	buf = new short[desiredFrames * (isStereo ? 2 : 1)];
	    } else {
	    	buf = new byte[desiredFrames * (isStereo ? 2 : 1)];
	    }
	    return buf;
	}
	
	/**
	 * The thread starts playback and then blocks in nativeRunAudioThread for as long as native
	 * audio runs. audioQuit joins this thread before it releases the track.
	 */
	public static void audioStartThread() {
		IntLog.d("MC_dev", "audioStart");
	    mAudioThread = new Thread(new Runnable() {
	        public void run() {
				try {
					mAudioTrack.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
				nativeRunAudioThread();				
		    }
	    });
		
		// I'd take REALTIME if I could get it!
	    mAudioThread.setPriority(Thread.MAX_PRIORITY);
	    mAudioThread.start();
	}
	
	/**
	 * write may accept fewer samples than given, so the offset advances by each result. A result
	 * of 0 waits 1 ms and retries; a negative error abandons the rest of the buffer.
	 */
	public static void audioWriteShortBuffer(short[] buffer) {
		try {
			for (int i = 0; i < buffer.length; ) {
	    		int result = mAudioTrack.write(buffer, i, buffer.length - i);
	    		if (result > 0) {
	    			i += result;
	    		} else if (result == 0) {
	    			try {
	    				Thread.sleep(1);
	    			} catch(InterruptedException e) {
	    			}
	    		} else {
					IntLog.d("MC_dev", "SDL audio: error return from write(short)");
					return;
	    		}
	    	}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void audioWriteByteBuffer(byte[] buffer) {
		try {
			for (int i = 0; i < buffer.length; ) {
				int result = mAudioTrack.write(buffer, i, buffer.length - i);
				if (result > 0) {
					i += result;
				} else if (result == 0) {
					try {
						Thread.sleep(1);
					} catch(InterruptedException e) {
					}
				} else {
					IntLog.d("MC_dev", "SDL audio: error return from write(short)");
					return;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The join waits for the native audio loop to return before the track is stopped and released,
	 * so that loop never writes to a released track.
	 */
	public static void audioQuit() {
		IntLog.d("MC_dev", "audioQuit");
		if (mAudioThread != null)
		{
			try
			{
				mAudioThread.join();
			}
			catch (Exception ex)
			{
				IntLog.d("MC_dev", "Problem stopping audio thread: " + ex);
			}
			mAudioThread = null;
		}
		
		if (mAudioTrack != null)
		{
			try
			{
				mAudioTrack.stop();
			}
			catch (Exception e) {}
			mAudioTrack.release();

			mAudioTrack = null;
		}
	}

	// Text input	
	public class TextInputDialog extends Dialog
	{
		EditText textInput;
	    public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    public TextInputDialog(Context context)
	    {
	        super(context);
	        IntLog.v("MC", "TextInputDialog TextInputDialog");
	    }

	    @SuppressLint("NewApi")
	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        IntLog.v("MC", "TextInputDialog onCreate");
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        
	        setContentView(R.layout.input_mode);
	        
	        textInput = findViewById(R.id.KingdomSimpleInput);
	        textInput.requestFocus();
	        textInput.setText(text);
	        if (text.length() != 0)
	        	textInput.setSelection(textInput.getText().length());
	        int oldOptions = textInput.getImeOptions();
	        IntLog.v("MC", "TextInputDialog old input ime options: " + oldOptions);
	        // Clears the IME action bits and sets DONE, so the keyboard's action key reports DONE
	        // no matter which action the layout declared.
	        textInput.setImeOptions(oldOptions & ~EditorInfo.IME_MASK_ACTION | EditorInfo.IME_ACTION_DONE);
	        final TextInputDialog textDialog = this;
	        
	        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    	// UNSPECIFIED is accepted as well as DONE, because some keyboards and Enter on
			    	// a hardware keyboard report that action.
			    	if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
			    		textDialog.stopDialog();
			    	else
			    		Log.v("MC", "onEditorAction :" + actionId);
			        return true;
			    }
			});
	        this.setOnShowListener(new DialogInterface.OnShowListener() {
	            @Override
	            public void onShow(DialogInterface dialog) {
	            	IntLog.v("MC", "onShow");
	                    InputMethodManager imm
	                            = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                    imm.showSoftInput(textInput, InputMethodManager.SHOW_FORCED);
	            }
	    });
	    }
	    
	    @Override
	    public void onBackPressed() {
	    	super.dismiss();
	    }
	    
	    public String text;
		/**
		 * Hides the keyboard, schedules the immersive reset, dismisses the dialog, and only then
		 * sends the text to native code, provided native code has initialised.
		 */
		public void stopDialog() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textInput.getWindowToken(),0);
			RefixImmersive();
			super.dismiss();
	    	if (SDLMain.mainInit)
	    	{
				SDLMain.mcOnTextInput(textInput.getText().toString());
	    	}
		}
	    
	}
	
	// Restores the immersive fullscreen UI shortly after the soft keyboard is closed
	public static void RefixImmersive()
	{
		// The reset waits 500 ms on a background thread so the keyboard has time to close, then
		// applies immersive sticky fullscreen flags on the UI thread; before KitKat nothing is
		// changed.
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex) {}

				mSingleton.runOnUiThread(new Runnable(){
					public void run() 
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							try 
							{
								mSingleton.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
							} catch (Exception ex) {}
						}
					}
				});
			}
		}).start();
	}

	// C functions we call
	public static native int nativeInit();
	
	public static native void nativeQuit();

	public static native void nativeExit(int exitCode);

	public static native void nativeRunAudioThread();

	public static native void onNativeKeyDown(int keycode);

	public static native void onNativeKeyUp(int keycode);

	public static native void onNativeResize(int x, int y, int format);
	
	public static native void onNativeAccel(float x, float y, float z);

	public static native void onNativeTouch(int touchDevId, float x, float y, float p, int action, int pointerId);

	/**
	 * Polls the purchase database once a second after native code has initialised. Each row found
	 * is marked as received by the user, then sent to native code through serverRunner unless a
	 * send is already in progress. The loop stops when running or processPayments becomes false.
	 */
	class ItemStateObserver implements Runnable
	{
		public volatile boolean running = true;
		public boolean received = false;
		public boolean updateUser = true;
		public RunnableBillingInfo serverRunner = new RunnableBillingInfo();
		public void run() {
			try
			{
				// The first poll waits 5 seconds after the thread starts.
				Thread.sleep(5000);
			}
			catch (Exception ex) {}
			while (running && processPayments)
			{
				
				if (SDLMain.mainInit)
				{
					PurchaseDatabase.FileDBRecord row = null;

					try
					{
						if (mSingleton.mPurchaseDatabase != null)
							row = mSingleton.mPurchaseDatabase.queryAllPurchasedItems(updateUser);
					}
					catch (Exception ex)
					{
					}

					if (row != null)
					{
						IntLog.d("MC_dev", "ItemStateObserver database has a row:" + row);
						final int userRecv = row.userRecv;
						int serverRecv = row.serverRecv;
						final String orderID = row.orderID;
						final String itemID = row.productID;
						final String developerPayload = row.developerPayload;
						final String purchaseTime = row.purchaseTime;
						final String status = row.state;
						final String purchaseData = row.mPurchaseData;
						final String purchaseSign = row.mPurchaseSign;

						try {
							IntLog.d("MC_dev", "ItemStateObserver row orderID " + orderID + " itemID " + itemID + " developerPayload " + developerPayload + " status " + status + " status2: " + Consts.PurchaseState.CANCELED.ordinal() + "");
						} catch (Exception e) {
						}
						if (userRecv == 0)
							mSingleton.mPurchaseDatabase.userReceivedItem(orderID);
						// While serverRunner is still busy the row is treated as already sent, so
						// no second worker thread starts for it.
						synchronized (serverRunner) {
							if (serverRunner.working) {
								serverRecv = 1;
							}
						}
						if (serverRecv == 0) {
							IntLog.d("MC_dev", "ItemStateObserver server update");
							// Only payloads that parse as valid are sent; the game JSON inside the
							// payload becomes the base of the request, and the purchase fields are
							// added to it.
							DeveloperPayload pl = DeveloperPayload.ParsePayload(developerPayload);
							if (pl.isValid) {
								try {
									IntLog.d("payitem", "itemid: " + itemID + " type: " + pl.mType + " code: " + pl.mCode);
									String androidID = Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
									JSONObject json = new JSONObject(pl.mJsonGame);
									// A test flag is added for an empty order id, a
									// developer_cheat_payment_ order id, or a row whose state
									// equals the CANCELED ordinal.
									if (orderID.length() == 0)
										json.put("test", 1);
									json.put("SID", androidID);
									json.put("sku", itemID);
									json.put("type", pl.mType);
									json.put("code", pl.mCode);
									json.put("amount", pl.mAmount);
									json.put("cents", pl.mCents);
									json.put("transaction_id", orderID);
									json.put("timestamp", purchaseTime);
									if (pl.mJsonMarket.length() != 0) {
										IntLog.d("payitem", "Have market receipt: " + pl.mJsonMarket);
										json.put("receipt", pl.mJsonMarket);
									}
									if (pl.mRealCurrencyName != null && !pl.mRealCurrencyName.equals("")) {
										json.put("currency", pl.mRealCurrencyName);
										IntLog.d("MC_dev", "Statistic to server: Added real currency: " + pl.mRealCurrencyName);
									}

									if (orderID.contains("developer_cheat_payment_"))
										json.put("test", 1);
									if (status.equals("" + Consts.PurchaseState.CANCELED.ordinal()))
										json.put("test", 1);
									try {
										SharedPreferences prefs = mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
										String guid = prefs.getString("MC_guid", null);
										if (guid != null)
											json.put("guid", guid);
									} catch (Exception ex) {
									}
									IntLog.d("fortumo", "!!!! Sent to server: " + json.toString());

									serverRunner.mSKU = itemID;
									serverRunner.mOrderID = orderID;
									serverRunner.mDevPL = developerPayload;
									serverRunner.mPurchaseData = purchaseData;
									serverRunner.mSign = purchaseSign;
									serverRunner.request = json.toString();
									serverRunner.orderID = orderID;

									// The same runner object is reused, and its fields are
									// overwritten before each start; the working check above keeps
									// two threads from sharing it at once.
									new Thread(serverRunner).start();
								} catch (Exception ex) {
								}
							} else {
								IntLog.e("MC_dev", "Invalid developer payload: " + developerPayload);

							}
						}
					}
					updateUser = !updateUser;
				}
				
				try 
				{ 
					Thread.sleep(1000);
				} 
				catch (InterruptedException e1) {}
			}
			
		}
	}

 	/**
 	 * A one-shot bridge to native code. It sends the request, polls every 200 ms until Received
 	 * clears waitingForCpp, and on success marks the order as received by the server. On failure
 	 * it sleeps 10 seconds while working stays true, so the observer waits at least that long
 	 * before retrying. When native code is not initialised, success stays false and only the
 	 * 10-second wait happens.
 	 */
 	public class RunnableBillingInfo implements Runnable
    {
         public String orderID = new String();
         public String request = new String();
         public boolean working = false;
         private boolean waitingForCpp = false;
         private boolean success = false;
         public String mSKU = "";
         public String mDevPL = "";
         public String mPurchaseData = "";
         public String mSign = "";
         public String mOrderID = "";

         public void run()
         {
             synchronized (this)
             {
                 working = true;
                 success = false;
             }

             if (SDLMain.mainInit)
             { 
                 synchronized (this)
                 { 
                     waitingForCpp = true;
                 }
                 // send request to C++

                 IntLog.d("payitem", "Sending request to complete in C++: " + request);
                 SDLMain.mcSendItemRequest(request);
                 IntLog.d("payitem", "Waiting C++ response");
                 boolean localWaiting = true;
                 do
                 {
                     try
                     {
                         Thread.sleep(200);
                     }
                     catch (InterruptedException e)
                     {
                     }

                     synchronized (this)
                     {
                         localWaiting = waitingForCpp;
                     }
                 }
                 while (localWaiting);

             }

             try
             {
                 // check state
                 IntLog.d("payitem", "Waiting done with: " + success);
                 if (success)
                 {
                     // completed
                     mSingleton.mPurchaseDatabase.serverReceivedItem(orderID);
                 }
                 else
                 {
                     try
                     {
                         Thread.sleep(10000);// some problem with the item, wait longer before next try
                     }
                     catch (InterruptedException e)
                     {
                     }
                 }
             }
             catch (Exception ex)
             {
                 IntLog.d("MC_dev", "Exception");
             }

             synchronized (this)
             {
                 working = false;
             }
         }

         /**
          * Called by native code with the result. Any non-zero value counts as success for the
          * database update, but the purchase event is reported only for exactly 1.
          */
         public void Received(int success)
         {
             IntLog.d("payitem", "Got respose from C++: " + success);
             
             synchronized (this)
             { 
                 this.success = (success != 0);
                 waitingForCpp = false;
             }
             if (success == 1)
             {
            	 ReferralHelper.OnPurchaseEvent(mSKU, mDevPL, mPurchaseData, mSign, mOrderID);
             }
         }
     }

	/**
	 * Reacts to billing callbacks. It reports unsupported billing as code 1 and an unavailable
	 * service as code 3 to native code. A successful restore sets db_initialized in the activity's
	 * preferences.
	 */
	private class MyCountryPurchaseObserver extends PurchaseObserver {
		public MyCountryPurchaseObserver(Handler handler) {
			super(mSingleton, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (!supported) {
				if (SDLMain.mainInit)
					SDLMain.mcNativeBiling(1,0,0,0,0);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
			{
			} else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
				if (SDLMain.mainInit)
				{
					SDLMain.mcNativeBiling(3,0,0,0,0);
				}
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				SharedPreferences sp = mSingleton.getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("db_initialized", true);
				edit.commit();
			}
		}
	}
}
