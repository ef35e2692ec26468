package com.qualeto.android.controller.activity;

import android.view.View;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.TopBar;

import roboguice.inject.InjectView;

/**
 * The web page screen: the page's title in the top bar, a progress bar while the page loads, and a
 * top bar button that opens the page in the browser.
 */
public class WebViewActivity extends BaseWebViewActivity {
	@Inject
	private TopBar topBar;
	@InjectView(R.id.progress_bar)
	private ProgressBar progressBar;

	@Override
	protected void initTopBar(String title, String url) {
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
