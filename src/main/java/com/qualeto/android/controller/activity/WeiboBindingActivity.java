/*
 * Subclass of the base Weibo binding screen whose only addition is titling the injected top bar
 * with the account-binding string.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.view.TopBar;

public class WeiboBindingActivity extends BaseWeiboBindingActivity {

	@Inject
	private TopBar topBar;
	
	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.account_binding));
	}
}
