package com.qualeto.android.controller.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a weibo app's authorize page in a web view and catches the redirect to CALLBACK_URL: an
 * OAuth 2 code (Sina, tokenSecret null) or an OAuth 1 token and verifier (QQ) is handed to
 * startAuthorize once.
 */
public abstract class WebViewOAuthActivity extends TrackedRoboActivity {
	public static final String EXTRA_AUTHORIZE_URL = "authorizeUrl";
	public static final String EXTRA_TOKEN_SECRET = "tokenSecret";
	/** Where the authorize page sends the browser back; never loaded, only caught. */
	public static final String CALLBACK_URL = HttpHelper.pointAtServer("https://www.site.example/app/mobile/oauth/callback");

	/** The OAuth 1 request token secret; null for an OAuth 2 (Sina) authorization. */
	protected String tokenSecret;

	protected ProgressBar progressBar;

	@Inject
	protected JacksonMapper jacksonMapper;

	@Inject
	private ContextToast contextToast;

	private String authorizeUrl;
	private WebView webView;
	private boolean callbackCaught;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation both values come back from onSaveInstanceState; otherwise from the
		// launching intent.
		Bundle extras = getExtras(savedInstanceState);
		authorizeUrl = extras.getString(EXTRA_AUTHORIZE_URL);
		tokenSecret = extras.getString(EXTRA_TOKEN_SECRET);

		setContentView(R.layout.activity_web_view_oauth);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		webView = (WebView) findViewById(R.id.web_view);
		initTopBar();

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// True keeps the callback url out of the web view.
				return catchCallback(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Loads that never pass shouldOverrideUrlLoading are caught here and stopped.
				if (catchCallback(url)) {
					view.stopLoading();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}
		});
		// Without an authorize url there is nothing to load, so the screen closes with a failure
		// toast.
		if (authorizeUrl != null) {
			webView.loadUrl(authorizeUrl);
		} else {
			contextToast.show(R.string.toast_weibo_authorize_failed, Toast.LENGTH_SHORT);
			finish();
		}
	}

	/**
	 * True when the url is the callback: its parameters are taken and the page is not loaded. An
	 * "error" parameter (the user refused) closes the screen.
	 */
	protected boolean catchCallback(String url) {
		// A prefix match, so the callback with any query string counts.
		if (url == null || !url.startsWith(CALLBACK_URL)) {
			return false;
		}
		// Both web view hooks can see the same callback; the flag lets startAuthorize run at most
		// once, and later hits are only swallowed.
		if (!callbackCaught) {
			callbackCaught = true;
			Uri uri = Uri.parse(url);
			Map<String, Object> accessParams = new HashMap<String, Object>();
			String code = uri.getQueryParameter("code");
			String verifier = uri.getQueryParameter("oauth_verifier");
			// No token secret means OAuth 2, where the code alone is exchanged.
			if (tokenSecret == null && code != null) {
				accessParams.put("code", code);
			} else if (tokenSecret != null && verifier != null) {
				accessParams.put("oauthToken", uri.getQueryParameter("oauth_token"));
				accessParams.put("oauthVerifier", verifier);
				accessParams.put("tokenSecret", tokenSecret);
			} else {
				contextToast.show(R.string.toast_weibo_authorize_cancelled, Toast.LENGTH_SHORT);
				finish();
				return true;
			}
			startAuthorize(accessParams);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back through getExtras when the screen is recreated.
		outState.putString(EXTRA_AUTHORIZE_URL, authorizeUrl);
		outState.putString(EXTRA_TOKEN_SECRET, tokenSecret);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// webView is null if onCreate never assigned it; it is hidden, then destroyed, ahead of
		// super.onDestroy.
		if (webView != null) {
			webView.setVisibility(View.GONE);
			webView.destroy();
		}
		super.onDestroy();
	}

	protected abstract void initTopBar();

	/**
	 * Sends the parameters the callback carried to the server.
	 */
	protected abstract void startAuthorize(Map<String, Object> accessParams);
}
