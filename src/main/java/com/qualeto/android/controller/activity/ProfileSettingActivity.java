/*
 * The screen fills the edit box from the stored login user's description only on first creation,
 * and its top bar save button runs saveDescription. An unchanged text finishes at once. A changed
 * one goes to SaveDescriptionTask, which posts it to setting/profile and reads the reply's error
 * and loginUser fields. With no error, the reply's user is stored inside call, before onSuccess
 * sets the result and closes. A server error is shown as a long toast and an exception as a short
 * one, and both leave the screen open with the edited text.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Edits the login user's profile text. A saved change updates the stored login user and returns
 * RESULT_OK.
 */
@ContentView(R.layout.activity_profile_setting)
public class ProfileSettingActivity extends TrackedRoboActivity {
	@Inject
	private TopBar topBar;

	@Inject
	private UserService userService;

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private JacksonMapper jacksonMapper;

	@InjectView(R.id.edit_box)
	private EditText editBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		topBar.setTitle(getString(R.string.personal_profile));
		topBar.addRightButton(getString(R.string.save), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDescription();
			}
		});
		// A recreated activity keeps the text being edited.
		if (savedInstanceState == null) {
			// defaultString maps a null description to an empty box, which matches the comparison
			// in saveDescription.
			editBox.setText(StringUtils.defaultString(userService.getLoginUserInfo().getUser().getDescription()));
		}
	}

	/**
	 * Example: a null stored description and an empty box compare as "" equals "", so the page
	 * finishes with no result set and the caller gets RESULT_CANCELED.
	 */
	private void saveDescription() {
		// An unchanged text just closes the page without a request.
		if (StringUtils.defaultString(userService.getLoginUserInfo().getUser().getDescription())
				.equals(editBox.getText().toString())) {
			finish();
		} else {
			new SaveDescriptionTask(this).execute();
		}
	}

	/**
	 * Returns the server's error message, or null once the new user is stored.
	 */
	private class SaveDescriptionTask extends ProgressAsyncTask<String> {
		private SaveDescriptionTask(Context context) {
			super(context);
		}

		@Override
		public String call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("description", editBox.getText().toString());
			JsonNode rootNode = httpHelper.post("setting/profile", params);
			// The user is replaced only when the reply's error is null, so a rejected text leaves
			// the stored user as it was.
			String error = jacksonMapper.fromJson(rootNode, String.class, "error");
			if (error == null) {
				userService.updateUser(jacksonMapper.fromJson(rootNode, MobileUser.class, "loginUser"));
			}
			return error;
		}

		@Override
		protected void onSuccess(String error) throws Exception {
			if (error == null) {
				// Reached only after call has stored the new user.
				setResult(RESULT_OK);
				finish();
			} else {
				contextToast.show(error, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void updateSkins(ThemeMode mode) {
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		SkinUtil.updateViewBackgroundResource(editBox, R.drawable.round_corner_item_single_bg_normal_night);
		editBox.setTextColor(getResources().getColor(R.color.color_4));
	}
}
