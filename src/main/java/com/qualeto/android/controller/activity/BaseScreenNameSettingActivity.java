/*
 * Screen-name editor that shows the logged-in user's current name and submits a changed one to
 * "setting/screen_name". The background call itself stores the returned user and cookie through
 * userService when the reply has no "error". onSuccess then returns RESULT_OK and finishes, or
 * shows the server's error text. If the name is unchanged, updateScreenName just finishes without
 * a request.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

// 基本信息页面中，修改昵称的Activity
public abstract class BaseScreenNameSettingActivity extends TrackedRoboActivity {
	private EditText editText;

	@Inject
	private UserService userService;

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private JacksonMapper jacksonMapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_name_setting);

		initTopbar();

		editText = (EditText) findViewById(R.id.edit_box);
		editText.setText(userService.getLoginUserInfo().getUser().getScreenName());
	}

	protected abstract void initTopbar();

	/**
	 * Returns the server's "error" text, where null means the change succeeded and the stored
	 * login info was already updated.
	 */
	private class ChangeScreenNameTask extends ProgressAsyncTask<String> {
		private ChangeScreenNameTask(Context context) {
			super(context);
		}

		@Override
		public String call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("sn", editText.getText().toString());
			JsonNode rootNode = httpHelper.post("setting/screen_name", params);
			String error = jacksonMapper.fromJson(rootNode, String.class, "error");
			// The stored user info is updated inside call(), so it has changed before onSuccess
			// runs on the UI side.
			if (error == null) {
				MobileUser user = jacksonMapper.fromJson(rootNode, MobileUser.class, "loginUser");
				UserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
				loginUserInfo.setCookie(jacksonMapper.fromJson(rootNode, String.class, "cookie"));
				loginUserInfo.setUser(user);
				userService.updateUserInfo(loginUserInfo);
			}
			return error;
		}

		@Override
		protected void onSuccess(String error) throws Exception {
			if (error == null) {
				// RESULT_OK is set only on this success path, so the caller can tell a real change
				// from a plain finish.
				BaseScreenNameSettingActivity.this.setResult(RESULT_OK);
				BaseScreenNameSettingActivity.this.finish();
			} else {
				contextToast.show(error, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_setting_screenname_failed, Toast.LENGTH_SHORT);
		}
	}

	protected void updateScreenName() {
		// This is an exact string comparison, so even a change in spaces alone sends a request.
		if (userService.getLoginUserInfo().getUser().getScreenName().equals(editText.getText().toString())) {
			finish();
		} else {
			new ChangeScreenNameTask(this).execute();
		}
	}
	
	@Override
	public void updateSkins(ThemeMode mode) {
		// The night resources are used whatever mode is passed in.
		Resources res = getResources();
		SkinUtil.updateViewBackgroundResource(editText, R.drawable.round_corner_item_single_bg_normal_night);
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		editText.setTextColor(res.getColor(R.color.color_4));
		((TextView)findViewById(R.id.notice)).setTextColor(res.getColor(R.color.color_9));
	}

}
