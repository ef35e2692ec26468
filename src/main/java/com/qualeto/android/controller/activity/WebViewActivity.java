package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import roboguice.inject.InjectView;

/**
 * The web page screen: the page's title in the top bar, a progress bar while the page loads, and a
 * top bar button that opens the page in the browser. An article's links to a collection folder
 * and to a subscription preview open here too, as the server's pages of that folder and that
 * subscription.
 */
public class WebViewActivity extends BaseWebViewActivity {
	/**
	 * Base of the server's mobile pages, as pointAtServer resolves it.
	 */
	private static final String PAGES = HttpHelper.pointAtServer("https://www.site.example/app/mobile/");
	@Inject
	private TopBar topBar;
	@InjectView(R.id.progress_bar)
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// A subscription wins when both a subscription and a folder name are given.
		MobileSubscriptionInfo info = (MobileSubscriptionInfo) intent.getSerializableExtra(Constants.EXTRA_SUBSCRIPTION_INFO);
		String folderName = intent.getStringExtra("folderName");
		if (info != null) {
			// Uri.encode keeps an id or name with spaces, slashes or ampersands inside its own
			// path segment or parameter.
			intent.putExtra("url", PAGES + "subscription/page/" + Uri.encode(info.getSubscription().getId()));
			intent.putExtra("title", info.getSubscription().getName());
		} else if (folderName != null) {
			String screenName = intent.getStringExtra("sn");
			intent.putExtra("url", PAGES + "collection/page?folderName=" + Uri.encode(folderName)
					+ (screenName == null ? "" : "&sn=" + Uri.encode(screenName)));
			intent.putExtra("title", folderName);
		}
		// The built url and title are put into the intent before super.onCreate runs.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTopBar(String title, String url) {
		// Without a title the url itself is shown.
		topBar.setTitle(title == null ? url : title);
		topBar.addRightButton(getString(R.string.open_in_browser), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnBroswer(v);
			}
		});
	}

	@Override
	protected void onLoadStarted() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLoadFinished() {
		progressBar.setVisibility(View.GONE);
	}
}
