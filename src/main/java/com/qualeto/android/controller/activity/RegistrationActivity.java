/*
 * A registration screen whose top bar is a bare title view, set to the register title when the
 * base class calls initTopBar.
 */
package com.qualeto.android.controller.activity;

import android.widget.TextView;

import com.qualeto.android.SITE.app_ewvREMV.R;

import roboguice.inject.InjectView;

public class RegistrationActivity extends BaseRegistrationActivity {

	@InjectView(R.id.top_bar_title)
	private TextView titleView;

	@Override
	protected void initTopBar() {
		titleView.setText(R.string.title_register);
	}
}
