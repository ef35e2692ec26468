package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.AccountHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.Utils;

/**
 * Login by e-mail and password, or through Sina or QQ, or on to registration. All of it runs in
 * an AccountHelper. A screen that sent the user here with startWithNext is opened again after a
 * password or SSO login.
 */
// 登录页面
public abstract class BaseLoginActivity extends TrackedRoboActivity {
	/**
	 * Both keys are written by startWithNext and by onSaveInstanceState, so a first launch and a
	 * recreation read them the same way.
	 */
	private static final String EXTRA_REMAIN_IN_CURRENT_ACTIVITY = "remainInCurrentActivity";
	private static final String EXTRA_NEXT_INTENT = "nextIntent";

	@Inject
	private ActivityService activityService;

	@Inject
	private ImageLoader imageLoader;

	private AccountHelper accountHelper;
	private boolean remainInCurrentActivity;
	private Intent nextIntent;

	private EditText email;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getExtras(savedInstanceState);
		// Missing keys give false and null, which is a plain login with no next screen.
		remainInCurrentActivity = bundle.getBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY);
		nextIntent = bundle.getParcelable(EXTRA_NEXT_INTENT);

		setContentView(R.layout.activity_login);
		// Temporary: processAfterLogin finishes this screen once a login succeeds.
		activityService.add(this, true);
		initTopBar();

		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);

		// remainInCurrentActivity is true only when startWithNext opened this screen.
		accountHelper = new AccountHelper(this, activityService, remainInCurrentActivity);
		// Without a next intent, a login just ends in whatever AccountHelper does itself.
		if (nextIntent != null) {
			accountHelper.setLoginCallback(new AccountHelper.LoginCallback() {
				@Override
				public void afterLogin() {
					// Reopens the screen that sent the user here, now logged in.
					startActivity(nextIntent);
				}
			});
		}

		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The e-mail is trimmed, but the password is sent as typed, spaces included.
				accountHelper.login(email.getText().toString().trim(), password.getText().toString(),
						imageLoader.themeMode());
			}
		});
		findViewById(R.id.login_by_sina_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountHelper.loginBySina(imageLoader.themeMode());
			}
		});
		findViewById(R.id.login_by_qq_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountHelper.loginByQQ(imageLoader.themeMode());
			}
		});
		findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountHelper.register(imageLoader.themeMode());
			}
		});
	}

	protected abstract void initTopBar();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SinaSSOHelper starts the Weibo client with the id cast to short.
		if (requestCode == (short) R.id.request_code_sina_sso) {
			accountHelper.onAuthorizeResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
		// Saved so a recreated screen still reopens the right screen after login.
		outState.putParcelable(EXTRA_NEXT_INTENT, nextIntent);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Undoes the add in onCreate, whether or not a login finished.
		activityService.remove(this);
		super.onDestroy();
	}

	/**
	 * Opens login over the given screen, which is opened again with its own intent once the user
	 * has logged in; the caller usually finishes itself.
	 */
	public static void startWithNext(Activity activity) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, true);
		// The caller's own intent, so the same screen with the same extras comes back after login.
		bundle.putParcelable(EXTRA_NEXT_INTENT, activity.getIntent());
		Utils.startActivity(activity, R.string.uri_login_component, bundle);
	}
}
