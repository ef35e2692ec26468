package com.qualeto.android.controller.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.view.TopBar;

/**
 * Changes the login user's screen name; the top bar's save button sends it.
 */
public class ScreenNameSettingActivity extends BaseScreenNameSettingActivity {

	@Inject
	private TopBar topBar;

	/**
	 * Title plus a save button; every tap calls the inherited updateScreenName, which sends the
	 * name.
	 */
	@Override
	protected void initTopbar() {
		topBar.setTitle(getString(R.string.title_screen_name_setting));
		topBar.addRightButton(getString(R.string.save), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateScreenName();
			}
		});
	}
}
