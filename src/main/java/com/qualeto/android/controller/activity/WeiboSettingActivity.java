/*
 * Settings screen for one linked app; it titles the injected top bar with the app's display name
 * before the base class sets up the remaining views.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_weibo_setting)
public class WeiboSettingActivity extends BaseWeiboSettingActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initViews() {
		topBar.setTitle(app.getDisplayName());
		super.initViews();
	}

}
