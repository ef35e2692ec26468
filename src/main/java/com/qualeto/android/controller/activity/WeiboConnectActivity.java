/*
 * Gives the base Weibo connect screen its top bar title by writing the connect string into the
 * injected title view.
 */
package com.qualeto.android.controller.activity;

import android.widget.TextView;

import com.qualeto.android.SITE.app_ewvREMV.R;

import roboguice.inject.InjectView;

public class WeiboConnectActivity extends BaseWeiboConnectActivity {
	
	@InjectView(R.id.top_bar_title)
	private TextView titleView;

	@Override
	protected void initTopBar() {
		titleView.setText(R.string.title_weibo_connect);
	}

}
