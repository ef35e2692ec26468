/*
 * Base OAuth screen that, once the web flow has produced access parameters, signs the user in with
 * a Sina or QQ account. startAuthorize runs AuthorizeTask, reads a user, email and cookie from its
 * JSON reply, and stores them as the new login user info. The remainInCurrentActivity flag is kept
 * across recreation. It decides whether a result code is set and is passed on to
 * ActivityService.processAfterLogin.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AuthorizeTask;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseWeiboConnectActivity extends WebViewOAuthActivity {
	private static final String EXTRA_REMAIN_IN_CURRENT_ACTIVITY = "remainInCurrentActivity";

	private boolean remainInCurrentActivity;

	@Inject
	private ActivityService activityService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getExtras(savedInstanceState);
		// When there is no bundle the flag keeps its default of false.
		if (bundle != null) {
			remainInCurrentActivity = bundle.getBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY);
		}
		activityService.add(this, true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void startAuthorize(Map<String, Object> accessParams) {
		// A null tokenSecret picks Sina and any other value picks QQ. The same test picks the
		// result code below.
		MobileSocialConnectApp app = tokenSecret == null ? MobileSocialConnectApp.SINA : MobileSocialConnectApp.QQ;
		new AuthorizeTask(this, app) {
			@Override
			protected void onSuccess(JsonNode data) throws Exception {
				MobileUser user = BaseWeiboConnectActivity.this.jacksonMapper.fromJson(data, MobileUser.class, "user");
				// If the reply has no user, nothing follows: no result is set, processAfterLogin
				// is not called and the stored login info is not changed.
				if (user == null) {
					return;
				}
				String cookie = BaseWeiboConnectActivity.this.jacksonMapper.fromJson(data, String.class, "cookie");
				UserService.LoginUserInfo loginUserInfo = new UserService.LoginUserInfo(user,
						BaseWeiboConnectActivity.this.jacksonMapper.fromJson(data, String.class, "email"), cookie,
						userService.getDeviceId());
				// A result code is set only when the caller asked to stay on the current screen.
				if (BaseWeiboConnectActivity.this.remainInCurrentActivity) {
					BaseWeiboConnectActivity.this.setResult(BaseWeiboConnectActivity.this.tokenSecret == null
							? R.id.result_code_sina_oauth : R.id.result_code_qq_oauth);
				}
				// processAfterLogin runs before updateUserInfo stores the new login info, so it is
				// called while the previous info is still stored.
				BaseWeiboConnectActivity.this.activityService.processAfterLogin(this.context,
						BaseWeiboConnectActivity.this.remainInCurrentActivity);
				userService.updateUserInfo(loginUserInfo);
			}
		}.execute(accessParams);
	}

	@Override
	protected void onDestroy() {
		// This removes the registration made in onCreate.
		activityService.remove(this);
		super.onDestroy();
	}
}
