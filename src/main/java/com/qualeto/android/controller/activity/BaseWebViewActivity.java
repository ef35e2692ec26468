/*
 * Base screen that shows one URL in an embedded WebView below a top bar built by the subclass. The
 * URL and title come from the extras or saved state and are saved again when state is saved.
 * startFrom builds the same bundle to open this screen. Page start and finish events from the
 * WebView are passed on to the subclass hooks onLoadStarted and onLoadFinished.
 */
package com.qualeto.android.controller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.Utils;

public abstract class BaseWebViewActivity extends TrackedRoboActivity {
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_URL = "url";

	@Inject
	private DisplayMetrics displayMetrics;

	private String url;
	private String title;
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_view);

		Bundle bundle = getExtras(savedInstanceState);
		url = bundle.getString(EXTRA_URL);
		title = bundle.getString(EXTRA_TITLE);

		initTopBar(title, url);

		webView = (WebView) findViewById(R.id.web_view);
		// A fully transparent background lets the container's color, set in updateSkins, show
		// behind the page.
		webView.setBackgroundColor(0x00000000);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setBuiltInZoomControls(true);
		// The wide viewport and overview mode make the page start zoomed out to the screen width,
		// and the built-in zoom controls let the user zoom back in.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		CookieManager.getInstance().setAcceptCookie(true);

		// Only page start and page finish are overridden, and each is forwarded unchanged to the
		// abstract hooks.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				onLoadFinished();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				onLoadStarted();
			}
		});
		webView.loadUrl(url);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_URL, url);
		outState.putString(EXTRA_TITLE, title);
		super.onSaveInstanceState(outState);
	}

	public void clickOnBroswer(View v) {
		// The current URL is handed to whatever app handles ACTION_VIEW for it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void updateSkins(ThemeMode target) {
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
	}

	@Override
	protected void onDestroy() {
		((ViewGroup) findViewById(R.id.container)).removeView(webView);
		webView.destroy();
		super.onDestroy();
	}

	protected abstract void onLoadStarted();

	protected abstract void onLoadFinished();

	protected abstract void initTopBar(String title, String url);

	public static void startFrom(Context fromContext, String url, String title) {
		// The bundle uses the same keys onCreate reads back.
		Bundle args = new Bundle();
		args.putString(EXTRA_URL, url);
		args.putString(EXTRA_TITLE, title);
		Utils.startActivity(fromContext, R.string.uri_web_view_component, args);
	}
}
