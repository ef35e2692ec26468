/*
 * Drives the login, registration and third-party sign-in flows for one Activity. Each public entry
 * wraps its action in an AccountAuthenticationHandler, which first lets the user confirm stopping
 * a running offline download and then stops that service. Password login validates its input
 * before starting LoginTask. Sina login goes through a lazily created SSO helper, whose result
 * must be fed back through onAuthorizeResult. QQ login and a cancelled Sina SSO both load a web
 * authorize URL instead.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseRegistrationActivity;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.controller.task.LoginBySSOTask;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.model.helper.sso.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.sso.SinaSSOHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

public class AccountHelper {
	private boolean remainInCurrentActivity;
	private SinaSSOHelper ssoHelper;
	private Activity activity;
    private ActivityService activityService;
	private LoginCallback loginCallback;
	
	public AccountHelper(Activity activity, ActivityService activityService, boolean remainInCurrentActivity) {
		this.activity = activity;
		this.remainInCurrentActivity = remainInCurrentActivity;
        this.activityService = activityService;
	}
	
	public void onAuthorizeResult(int requestCode, int resultCode, Intent data) {
		// The result is forwarded to the same helper that started authorization, which is created
		// here if none exists yet.
		getOrCreateSinaSSOHelper().onAuthorizeResult(requestCode, resultCode, data);
	}
	
	public void login(final String email, final String password, ThemeMode themeMode) {
		new AccountAuthenticationHandler(activity, themeMode) {
			@Override
			protected void doAuthentication() {
				// Calling super first stops the offline download service before any login work
				// starts.
				super.doAuthentication();
				ValidatorHelper validatorHelper = new ValidatorHelper();
				validatorHelper
				.validate(ValidatorHelper.EMAIL_VALIDATOR, email)
				.validate(ValidatorHelper.PASSWORD_VALIDATOR, password);
				// Only the first validation message is shown, and no task is started while any
				// field fails.
				if (validatorHelper.hasError()) {
					ContextToast.show(activity, validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
				} else {
					new LoginTask(activity, remainInCurrentActivity) {
						@Override
						protected void afterLogin() {
							// The caller's callback runs before LoginTask's own afterLogin
							// handling.
							if (loginCallback != null) {
								loginCallback.afterLogin();
							}
							super.afterLogin();
						}
					}.execute(email, password);
				}
			}
		}.performAuthentication();
	}
	
	public void setLoginCallback(LoginCallback loginCallback) {
		this.loginCallback = loginCallback;
	}
	
	private SinaSSOHelper getOrCreateSinaSSOHelper() {
		// The helper is kept in a field so that the SSO result delivered to onAuthorizeResult
		// reaches the instance that called authorize.
		if (ssoHelper == null) {
			ssoHelper = new SinaSSOHelper(activity, new SinaSSOAuthCallback() {
				@Override
				public void onSuccess(Map<String, Object> ssoParams) {
					new LoginBySSOTask(activity) {
						@Override
						protected void afterLogin() {
							// On this path the post-login processing is done directly through
							// ActivityService with the stay-in-place flag, and the caller's
							// callback runs after it.
							activityService.processAfterLogin(context, remainInCurrentActivity);
							if (loginCallback != null) {
								loginCallback.afterLogin();
							}
						}
					}.execute(ssoParams);
				}
				
				@Override
				public void onError(String message) {
					ContextToast.show(activity, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
				}
				
				@Override
				public void onCancel() {
					// Cancelling the Sina SSO screen falls back to the web authorization flow for
					// the same provider.
					new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.SINA, remainInCurrentActivity).execute();
				}
			});
		}
		return ssoHelper;
	}
	
	public void loginBySina(ThemeMode themeMode) {
		new AccountAuthenticationHandler(activity, themeMode) {
			@Override
			protected void doAuthentication() {
				super.doAuthentication();
				getOrCreateSinaSSOHelper().authorize();
			}
		}.performAuthentication();
	}
	
	public void loginByQQ(ThemeMode themeMode) {
		new AccountAuthenticationHandler(activity, themeMode) {
			@Override
			protected void doAuthentication() {
				super.doAuthentication();
				new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.QQ, remainInCurrentActivity).execute();
			}
		}.performAuthentication();
	}
	
	public void register(ThemeMode themeMode) {
		new AccountAuthenticationHandler(activity, themeMode) {
			@Override
			protected void doAuthentication() {
				super.doAuthentication();
				BaseRegistrationActivity.startFrom(activity, remainInCurrentActivity, null);
			}
		}.performAuthentication();
	}
	
	/**
	 * Template for an account action. performAuthentication decides whether to ask the user first,
	 * and doAuthentication holds the action itself. This base version stops the offline download
	 * service, so subclasses call super before their own work.
	 */
	private static abstract class AccountAuthenticationHandler {
		private ThemeMode themeMode;
		private Context context;
		
		public AccountAuthenticationHandler(Context context, ThemeMode themeMode) {
			this.context = context;
			this.themeMode = themeMode;
		}
		
		public void performAuthentication() {
			// While the download service is in the foreground, the action runs only if the user
			// confirms the stop notice; otherwise it runs at once.
			if (Utils.isServiceForeground(context, "com.qualeto.android.service.OfflineDownloadService")) {
				new MessageDialog.ConfirmDialogBuilder(context, R.string.offline_download_stop_notice, themeMode) {
					@Override
					protected void onConfirm() {
						doAuthentication();
					}
				}.show();
			} else {
				doAuthentication();
			}
		}
		
		protected void doAuthentication() {
			context.stopService(Utils.createIntent(context, R.string.uri_offline_download_service_component, null));
		}
	}
	
	public static interface LoginCallback {
		void afterLogin();
	}
}
