/*
 * Shows a full-screen dialog that loads the OAuth authorize page in a WebView and watches each
 * navigation for the redirect URL. When the redirect carries an access token and scope in its
 * fragment, it builds a TwitchToken, hands it to Twitch.gInstance and closes. A redirect without
 * them only closes the dialog. The constructor builds the authorize URL and records the display
 * size, and onCreate builds the views and starts loading.
 */
package com.elravo.cloudraiders.twitch;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elravo.cloudraiders.IntLog;

public class TwitchWebAuthorize extends Dialog {

	static final String DISPLAY_STRING = "touch";

	public TwitchWebAuthorize(Activity activity, String theClientID, String theRedirectURL, String theScopes) {
		super(activity);
		this.setOnDismissListener(new OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				IntLog.d(Twitch.TAG, "Dismissed");
			}});
		// response_type=token asks for the token in the redirect URL's fragment, which
		// shouldOverrideUrlLoading parses below.
		mUrl = "https://api.twitch.tv/kraken/oauth2/authorize?response_type=token&client_id=" + theClientID + "&redirect_uri=" + theRedirectURL + "&scope=" + theScopes;
		// Width and height size the content view in onCreate.
		mWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		mHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
	}

	@SuppressWarnings({ "deprecation" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying the current attributes keeps the other window settings and changes only width
        // and height to fill the screen.
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);

		// Only back or the redirect closes the dialog. Closing without a token sends no
		// callback to Twitch.
		this.setCanceledOnTouchOutside(false);

		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		mContent.setPadding(0, 0, 0, 0);
		mWebView = new WebView(getContext());
		mWebView.setPadding(0, 0, 0, 0);

		// Android requires window features to be requested before content is added, so this must
		// stay ahead of addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				IntLog.d(Twitch.TAG, "onPageFinished: " + url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				IntLog.d(Twitch.TAG, "shouldOverrideUrlLoading: " + url);
				if (isRedirectUrl(url)) {
					// A denied sign-in redirects with an error and no token: the dialog closes
					// as back closes it.
					if (!url.contains("#access_token=") || !url.contains("&scope=")) {
						IntLog.d(Twitch.TAG, "Not authorized");
						TwitchWebAuthorize.this.dismiss();
						return true;
					}
					IntLog.d(Twitch.TAG, "Authorized, getting token");
					
					// For "#access_token=abc&scope=user_read", aToken is "abc" and aScopes is
					// "user_read".
					String aTokenData = url.substring(url.indexOf("#access_token=") + "#access_token=".length());
					String aToken = aTokenData.substring(0, aTokenData.indexOf("&scope="));
					String aScopes = aTokenData.substring(aTokenData.indexOf("&scope=") + "&scope=".length());
					IntLog.d(Twitch.TAG, "Authorized with token");
					IntLog.d(Twitch.TAG, "Authorized with scope: " + aScopes);
					
					TwitchToken aTwitchToken= new TwitchToken(aToken, aScopes);
					// Reads gInstance directly, so Twitch.Init must have run before this dialog is
					// shown.
					Twitch.gInstance.AuthorizeSuccess(aTwitchToken);
					TwitchWebAuthorize.this.dismiss();
					return true;
				}
				return false;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				IntLog.d(Twitch.TAG, "Webview received error: " + errorCode + " on url: " + failingUrl);
			}
		});
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);

		// The client is set before loading starts, so every navigation from the first page on
		// passes through shouldOverrideUrlLoading.
		mWebView.loadUrl(mUrl);
		IntLog.d(Twitch.TAG, "Loading auth with url: " + mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
		// The content is sized to the display width and height captured in the constructor.
		addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	}

	private static boolean isRedirectUrl(String theUrl) {
		Uri aUri = Uri.parse(theUrl);
		return "http".equals(aUri.getScheme())
				&& "auth.example".equals(aUri.getHost())
				&& aUri.getPort() == -1
				&& aUri.getUserInfo() == null
				&& "/redirect.php".equals(aUri.getPath());
	}

	private LinearLayout mContent;
	private WebView mWebView;
	private String mUrl;
	private int mWidth;
	private int mHeight;

	/**
	 * Makes the WebView fill mContent.
	 */
	public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	/**
	 * Back dismisses without calling Twitch, so IsAuthorized keeps its previous value.
	 */
	public void onBackPressed() {
		IntLog.d(Twitch.TAG, "OnBackPressed");
		dismiss();
	}
}
