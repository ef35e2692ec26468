package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.view.TopBar;

/**
 * Account settings: avatar, screen name, profile, e-mail and the weibo account links.
 */
public class AccountSettingActivity extends BaseAccountSettingActivity {

	@Inject
	private TopBar topBar;

	/**
	 * The title comes from this app's own resources, not the shared commons ones.
	 */
	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.account_setting));
	}

	/**
	 * Opens the weibo links; a change there comes back as RESULT_OK, which refreshes this screen.
	 */
	public void showWeiboBinding(View view) {
		// Only RESULT_OK from the links screen brings a change back here.
		startActivityForResult(new Intent(this, WeiboBindingActivity.class),
				R.id.request_code_weibo_bindding_activity);
	}
}
