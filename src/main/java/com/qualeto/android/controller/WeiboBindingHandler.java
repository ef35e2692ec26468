package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BindBySSOTask;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.model.helper.sso.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.sso.SinaSSOHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Links the login user's Sina or QQ weibo account: Sina through the weibo client's SSO, falling
 * back to the web authorization, QQ through the web authorization. A linked account goes straight
 * to afterBound. The activity must pass its results to onActivityResult.
 */
public abstract class WeiboBindingHandler {
	protected Activity activity;

	/**
	 * Kept while an SSO authorization runs, because its result comes back through
	 * onActivityResult.
	 */
	private SinaSSOHelper ssoHelper;

	public WeiboBindingHandler(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Called once an account has been linked, before afterBound.
	 */
	public abstract void onBound();

	/**
	 * Called for an app that is linked, whether just now or before the click.
	 */
	protected abstract void afterBound(MobileSocialConnectApp app);

	/**
	 * When the caller reports Sina as already linked, no authorization runs at all.
	 */
	public void clickOnSinaWeibo(boolean bound) {
		if (bound) {
			afterBound(MobileSocialConnectApp.SINA);
			return;
		}
		// A new helper per click replaces any earlier one, so only the latest SSO gets its result
		// passed on.
		ssoHelper = new SinaSSOHelper(activity, new SinaSSOAuthCallback() {
			@Override
			public void onSuccess(Map<String, Object> params) {
				// The SSO result's params are posted to tool/sso. A reply carrying an "error" text
				// is shown as a toast, and nothing is linked.
				new BindBySSOTask(activity, "tool/sso?app=SINA") {
					@Override
					protected void onSuccess(JsonNode result) throws Exception {
						String errorMsg = jacksonMapper.fromJson(result, String.class, "error");
						if (errorMsg == null) {
							bound(MobileSocialConnectApp.SINA);
						} else {
							ContextToast.show(activity, errorMsg, Toast.LENGTH_LONG);
						}
					}
				}.execute(params);
			}

			@Override
			public void onCancel() {
				// Without the weibo client, or when its SSO is cancelled, the web page authorizes.
				authorizeByWebView(MobileSocialConnectApp.SINA);
			}

			@Override
			public void onError(String message) {
				// Every SSO error shows the same fixed toast; the message itself is not shown.
				ContextToast.show(activity, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
			}
		});
		ssoHelper.authorize();
	}

	public void clickOnQQWeibo(boolean bound) {
		if (bound) {
			afterBound(MobileSocialConnectApp.QQ);
		} else {
			authorizeByWebView(MobileSocialConnectApp.QQ);
		}
	}

	/**
	 * Request codes are compared cast to short, as LoadAuthorizeUrlTask and SinaSSOHelper start
	 * them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both web flows share one request code, and the result code tells which account was
		// linked. Any other result code links nothing.
		if (requestCode == (short) R.id.request_code_weibo_oauth_activity) {
			if (resultCode == R.id.result_code_sina_oauth) {
				bound(MobileSocialConnectApp.SINA);
			} else if (resultCode == R.id.result_code_qq_oauth) {
				bound(MobileSocialConnectApp.QQ);
			}
		} else if (requestCode == (short) R.id.request_code_sina_sso && ssoHelper != null) {
			ssoHelper.onAuthorizeResult(requestCode, resultCode, data);
		}
	}

	private void authorizeByWebView(MobileSocialConnectApp app) {
		// The web flow stays in the calling activity and reports back through onActivityResult.
		new LoadAuthorizeUrlTask(activity, app, true).execute();
	}

	/**
	 * RESULT_OK tells the screen that opened the activity that the account links changed.
	 */
	private void bound(MobileSocialConnectApp app) {
		// Set before the callbacks, so the result is in place even if afterBound finishes the
		// activity.
		activity.setResult(Activity.RESULT_OK);
		onBound();
		afterBound(app);
	}
}
