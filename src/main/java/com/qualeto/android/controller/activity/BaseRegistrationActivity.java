/*
 * Registration screen that reads a default email and a "remain in current activity" flag, fills
 * the form, and checks the screen name and email with the server as each one loses focus. Each of
 * these checks posts one field to "reg/validate" and shows any non-empty reply as a toast. The
 * register button runs the local validators first, and only when all of them pass does it post the
 * three fields to "reg". A successful reply either carries an "errors" array, whose first message
 * is shown, or a cookie. The cookie is stored before GetUserInfoTask runs. An authentication
 * failure falls back to LoginTask with the same credentials. Both follow-up tasks receive the
 * saved flag.
 */
package com.qualeto.android.controller.activity;

import com.qualeto.android.model.helper.HttpHelper.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.GetUserInfoTask;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

// 注册页面
public abstract class BaseRegistrationActivity extends TrackedRoboActivity {

	private static final Logger logger = new Logger(BaseRegistrationActivity.class);

	/**
	 * startFrom and onSaveInstanceState both write these keys, so onCreate reads either bundle
	 * with the same names.
	 */
	private static final String EXTRA_DEFAULT_EMAIL = "defaultEmail";
	private static final String EXTRA_REMAIN_IN_CURRENT_ACTIVITY = "remainInCurrentActivity";

	private String defaultEmail;
	/**
	 * Passed unchanged to LoginTask or GetUserInfoTask once registration ends; it is saved and
	 * restored with the instance state.
	 */
	private boolean remainInCurrentActivity;

	private EditText screenName;

	private EditText email;

	private EditText password;

	@Inject
	private ActivityService activityService;

	@Inject
	private ContextToast contextToast;

	@Inject
	private HttpHelper httpHelper;

	/**
	 * Replaced by a fresh task on every focus loss, so it only ever points at the latest check.
	 */
	private ValidationTask validationTask;
	/**
	 * Created by the first valid register click and kept for later clicks; onDestroy cancels it if
	 * it exists.
	 */
	private RegistrationTask registrationTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getExtras(savedInstanceState);
		defaultEmail = bundle.getString(EXTRA_DEFAULT_EMAIL);
		remainInCurrentActivity = bundle.getBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY);

		setContentView(R.layout.activity_registration);

		screenName = (EditText) findViewById(R.id.screen_name);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		// Paired with activityService.remove in onDestroy.
		activityService.add(this, true);

		initTopBar();

		// Without an email extra the field keeps whatever the layout gives it.
		if (defaultEmail != null) {
			email.setText(defaultEmail);
		}

		// ajax
		validationTask = new ValidationTask();

		// Only the screen name and email get this listener; the password is checked only when
		// register is clicked.
		OnLostFocusListener onLostFocusListener = new OnLostFocusListener();

		screenName.setOnFocusChangeListener(onLostFocusListener);
		email.setOnFocusChangeListener(onLostFocusListener);
	}

	protected abstract void initTopBar();

	/**
	 * Server-side check of one field: the reply is a message to show, and an empty or null reply
	 * shows nothing.
	 */
	private class ValidationTask extends SafeAsyncTask<String> {
		private String tag;

		private String value;

		@Override
		public String call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("tag", tag);
			httpParams.put("value", value);
			return httpHelper.postAsString("reg/validate", httpParams);
		}

		@Override
		protected void onSuccess(String t) throws Exception {
			if (!StringUtils.isEmpty(t))
				contextToast.show(t, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			// Network errors are ignored silently and any other error is only logged; neither
			// shows a toast, so a failed check never blocks typing.
			if (!(e instanceof NetworkErrorException)) {
				logger.e(e);
			}
		}

		/**
		 * Stores tag and value before running, so call() reads the pair of the focus loss that
		 * created this task.
		 */
		public void execute(String tag, String value) {
			this.tag = tag;
			this.value = value;
			execute();
		}

	}

	private class OnLostFocusListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				// The view tag is sent as the field name, so each listened field needs a string
				// tag in the layout. Each focus loss gets its own task, so a request still queued
				// keeps its own field and value.
				validationTask = new ValidationTask();
				validationTask.execute((String) v.getTag(), ((EditText) v).getText().toString());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The fields are written before super so the subclass state and these extras travel
		// together in outState.
		outState.putString(EXTRA_DEFAULT_EMAIL, defaultEmail);
		outState.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void updateSkins(ThemeMode themeMode) {
		// The background and input boxes always get the night resources, while the text colours
		// pass both variants and themeMode for SkinUtil to choose.
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		SkinUtil.updateViewBackgroundResource(screenName, R.drawable.form_input_bg_night);
		SkinUtil.updateViewBackgroundResource(email, R.drawable.form_input_bg_night);
		SkinUtil.updateViewBackgroundResource(password, R.drawable.form_input_bg_night);
		SkinUtil.updateTextColor((TextView) findViewById(R.id.description), R.color.color_1, R.color.color_20,
				themeMode);
		SkinUtil.updateTextColor(screenName, R.color.color_14, R.color.color_12, themeMode);
		SkinUtil.updateHintTextColor(screenName, R.color.color_23, R.color.color_9, themeMode);
		SkinUtil.updateTextColor(email, R.color.color_14, R.color.color_12, themeMode);
		SkinUtil.updateHintTextColor(email, R.color.color_23, R.color.color_9, themeMode);
		SkinUtil.updateTextColor(password, R.color.color_14, R.color.color_12, themeMode);
		SkinUtil.updateHintTextColor(password, R.color.color_23, R.color.color_9, themeMode);
	}

	/**
	 * A null email leaves the key out, so onCreate reads null and leaves the email field
	 * untouched.
	 */
	public static void startFrom(Context context, boolean remainInCurrentActivity, String email) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);

		if (email != null) {
			bundle.putString(EXTRA_DEFAULT_EMAIL, email);
		}
		Utils.startActivity(context, R.string.uri_register_component, bundle);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and the key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	public void clickOnRegisterBtn(View view) {
		ValidatorHelper validatorHelper = new ValidatorHelper();
		// The checks are chained in this order, so getFirstError reports the screen name before
		// the email and the email before the password.
		validatorHelper.validate(ValidatorHelper.SCREEN_NAME_VALIDATOR, screenName.getText().toString())
				.validate(ValidatorHelper.EMAIL_VALIDATOR, email.getText().toString())
				.validate(ValidatorHelper.PASSWORD_VALIDATOR, password.getText().toString());
		if (validatorHelper.hasError()) {
			contextToast.show(validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
		} else {
			if (registrationTask == null) // reuse a single task instance
			{
				registrationTask = new RegistrationTask(this);
			}
			registrationTask.execute();
		}
	}

	/**
	 * Posts the registration while a ProgressingDialog is showing; the dialog is closed in
	 * onFinally, in cancel, and before the login fallback.
	 */
	private class RegistrationTask extends RoboAsyncTask<JsonNode> {
		@Inject
		private JacksonMapper jacksonMapper;

		private ProgressingDialog progressDialog;

		public RegistrationTask(Context context) {
			super(context);
			progressDialog = new ProgressingDialog(context);
		}

		@Override
		protected void onPreExecute() throws Exception {
			progressDialog.show();
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("screenName", screenName.getText().toString());
			params.put("email", email.getText().toString());
			params.put("password", password.getText().toString());
			return httpHelper.post("reg", params);
		}

		protected void onException(Exception e) throws RuntimeException {
			// Network failures get a long toast. An authentication failure is treated as "created
			// but no cookie" and logs in with the typed email and password. Anything else is
			// logged and shown as a generic failure.
			if (e instanceof NetworkErrorException) {
				contextToast.show(R.string.network_error, Toast.LENGTH_LONG);
			} else if (e instanceof HttpHelper.AuthenticationException) {
				// may happen when failed to get the response cookie
				// now the user have been created, just login now
				logger.w("Registration request was interrupted. The user may be created but we cannot get the response cookie. Now try to login without any cookie.");
				progressDialog.dismiss();
				new LoginTask(context, remainInCurrentActivity).execute(email.getText().toString(), password
						.getText().toString());
			} else {
				logger.e(e);
				contextToast.show(R.string.toast_register_failed, Toast.LENGTH_SHORT);
			}
		}

		protected void onSuccess(JsonNode rootNode) throws Exception {
			// A missing "errors" array means success. Otherwise only the first entry's
			// "defaultMessage" is shown, so an empty array would fail on get(0).
			List<JsonNode> errorArr = jacksonMapper.fromJson(rootNode, new TypeReference<ArrayList<JsonNode>>() {
			}, "errors");
			if (errorArr == null) {
				// The cookie is put on the shared httpHelper before GetUserInfoTask starts its
				// request.
				httpHelper.setCookie(jacksonMapper.fromJson(rootNode, String.class, "cookie"));
				new GetUserInfoTask(context, remainInCurrentActivity).execute();
			} else {
				contextToast.show(errorArr.get(0).get("defaultMessage").asText(), Toast.LENGTH_SHORT);
			}
		}

		protected void onFinally() throws RuntimeException {
			progressDialog.dismiss();
		};

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			progressDialog.dismiss();

			boolean result = true;
			try {
				result = super.cancel(mayInterruptIfRunning);
			} catch (UnsupportedOperationException e) {
			}

			return result;
		}
	}

	@Override
	protected void onDestroy() {
		// The task exists only after a valid register click, hence the null check.
		if (registrationTask != null) {
			registrationTask.cancel(true);
		}
		activityService.remove(this);
		super.onDestroy();
	}
}
