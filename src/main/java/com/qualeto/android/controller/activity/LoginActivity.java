package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.widget.TextView;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.util.Utils;

import roboguice.inject.InjectView;

/**
 * The login screen; its title goes straight into the layout's title view.
 */
public class LoginActivity extends BaseLoginActivity {

	@InjectView(R.id.top_bar_title)
	private TextView titleView;

	@Override
	protected void initTopBar() {
		titleView.setText(R.string.title_login);
	}

	/**
	 * Opens login from a screen of the main page; after login the main page starts again.
	 */
	public static void startFrom(Activity activity) {
		// Started through its component uri with no extras.
		Utils.startActivity(activity, R.string.uri_login_component, null);
	}
}
