/*
 * Screen for sharing one item to a social app. onCreate reads the item id and the target app,
 * builds the top bar and edit box, then loads suggested text and an image name from "share/get".
 * The top-bar button shares when the logged-in user's details list the app. Otherwise it
 * authorizes: Sina goes through SSO, and other apps, or a cancelled SSO, use the web-view flow. A
 * successful SSO binds the app for a logged-in user or logs in otherwise; that path and the
 * web-view result both end in updateTopbar(true). numRemain is recomputed after each edit and read
 * by the share click to enforce the length limit.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BindBySSOTask;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.LoginBySSOTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ShareInfo;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.sso.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.sso.SinaSSOHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseShareActivity extends EditActivity {
	/**
	 * The limit is counted in Utils.getDisplayLength units, not in raw characters.
	 */
	private static final int CONTENT_MAX_LENGTH = 140;

	protected abstract void updateTopBarButton(int textResId, OnClickListener onClickListener);

	protected abstract void updateBtnState(boolean enabled);

	private static final String EXTRA_ITEM_ID = "itemId";
	private static final String EXTRA_APP_TO_SHARE = "appToShare";

	private String itemId;
	protected MobileSocialConnectApp appToShare;
	/**
	 * Filled by GetShareContentTask; an empty string means there is no image, and ShareArticleTask
	 * then leaves out "img".
	 */
	private String shareImage;

	@Inject
	private UserService userService;

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private JacksonMapper jacksonMapper;

	/**
	 * One injected instance serves both the top-bar check and the refreshes after binding or
	 * login.
	 */
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	/**
	 * The limit minus the display length of the text. A negative value means too long (display
	 * length 150 gives -10), and exactly 140 means empty.
	 */
	private int numRemain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getExtras(savedInstanceState);
		itemId = bundle.getString(EXTRA_ITEM_ID);
		appToShare = (MobileSocialConnectApp) bundle.getSerializable(EXTRA_APP_TO_SHARE);

		initTopBar();
		initEditLayout();

		// Started after initEditLayout so onSuccess can fill editBox; the text it sets triggers
		// the watcher and updates numRemain.
		new GetShareContentTask(this, itemId, appToShare).execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_ITEM_ID, itemId);
		outState.putSerializable(EXTRA_APP_TO_SHARE, appToShare);
		super.onSaveInstanceState(outState);
	}

	protected void initTopBar() {
		// Without a login the authorize button is shown at once, with no network call.
		if (userService.isLoggedIn()) {
			loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {

				@Override
				protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
					// The app counts as bound when the user's app-name map has appToShare as a
					// key; a failed load falls back to the authorize button.
					updateTopbar(userDetailInfo.getUserDetail().getAppUserNames().containsKey(appToShare));
				}

				@Override
				protected void onException(Context context, Exception e) {
					updateTopbar(false);
				}
			});
		} else {
			updateTopbar(false);
		}
	}

	public void updateTopbar(boolean isBound) {
		int btnTextRes;
		OnClickListener onClickListener;
		if (isBound) {
			btnTextRes = R.string.share;
			onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Too long is checked first, then exactly the limit (empty text); only text
					// within 1..140 display units is shared.
					if (numRemain < 0) {
						ContextToast.show(BaseShareActivity.this, getString(
								R.string.toast_not_share, CONTENT_MAX_LENGTH), Toast.LENGTH_SHORT);
					} else if (numRemain == CONTENT_MAX_LENGTH) {
						ContextToast.show(BaseShareActivity.this, R.string.toast_empty_share, Toast.LENGTH_SHORT);
					} else {
						new ShareArticleTask(BaseShareActivity.this).execute();
					}
				}
			};
		} else {
			btnTextRes = R.string.authorize;
			onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only Sina uses SSO; every other app goes straight to the web-view
					// authorization.
					if (appToShare == MobileSocialConnectApp.SINA) {
						ssoHelper = new SinaSSOHelper(BaseShareActivity.this,
								new SinaSSOAuthCallback() {

									@Override
									public void onSuccess(Map<String, Object> params) {
										// A logged-in user binds the Sina account to the existing
										// user; otherwise the SSO result is used to log in.
										if (userService.isLoggedIn()) {
											new BindBySSOTask(BaseShareActivity.this,
													"tool/sso?app=SINA") {

												@Override
												protected void onSuccess(JsonNode result)
														throws Exception {
													String errorMsg = jacksonMapper.fromJson(result,
															String.class, "error");
													if (errorMsg == null) {
														// After a clean bind, the user details are reloaded
														// with true and the button switches to share.
														loadUserDetailInfoTask.execute(context, true,
																null);
														updateTopbar(true);
													} else {
														ContextToast
																.show(getApplicationContext(),
																		errorMsg, Toast.LENGTH_LONG);
													}
												}
											}.execute(params);
										} else {
											new LoginBySSOTask(BaseShareActivity.this) {

												@Override
												protected void afterLogin() {
													loginSuccessfully();
												}
											}.execute(params);
										}
									}

									@Override
									public void onCancel() {
										// A cancelled SSO falls back to the web-view flow rather
										// than giving up.
										authorizeByWebView();
									}

									@Override
									public void onError(String message) {
										ContextToast.show(getApplicationContext(),
												R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
									}
								});
						ssoHelper.authorize();
					} else {
						authorizeByWebView();
					}
				}
			};
		}

		updateTopBarButton(btnTextRes, onClickListener);
	}

	@Override
	protected void initEditLayout() {
		super.initEditLayout();
		updateShareState();
		// Only afterTextChanged matters: it keeps the counter and the button state current after
		// every edit.
		editBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateShareState();
			}
		});
	}

	/**
	 * Loads the suggested share text and image name for the item and target app, showing a
	 * progress message while it runs.
	 */
	private class GetShareContentTask extends ProgressAsyncTask<ShareInfo> {
		private String articleId;
		private MobileSocialConnectApp appToShare;

		protected GetShareContentTask(Context context, String id,
				MobileSocialConnectApp appToShare) {
			super(context, R.string.message_get_share_content);
			articleId = id;
			this.appToShare = appToShare;
		}

		@Override
		public ShareInfo call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("id", articleId);
			httpParams.put("app", appToShare);
			JsonNode node = httpHelper.get("share/get", httpParams);
			return new ShareInfo(jacksonMapper.fromJson(node, String.class, "content"),
					jacksonMapper.fromJson(node, String.class, "shareImage"));
		}

		@Override
		protected void onSuccess(ShareInfo info) throws Exception {
			editBox.setText(info.getContent());
			shareImage = info.getShareImage();
			ImageView imgFlag = (ImageView) findViewById(R.id.img_flag);
			// An empty image name hides the image flag.
			imgFlag.setVisibility(shareImage.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	private void updateShareState() {
		String content = editBox.getText().toString();
		// For example, text with a display length of 30 leaves 110, which is shown in the delete
		// view.
		numRemain = CONTENT_MAX_LENGTH - Utils.getDisplayLength(content);
		delete.setText(String.valueOf(numRemain));
		// The button is enabled for any non-empty text, even text over the limit; the click
		// handler is what rejects overflow.
		updateBtnState(content.length() > 0);
	}

	private class ShareArticleTask extends ProgressAsyncTask<Void> {
		protected ShareArticleTask(Context context) {
			super(context, R.string.message_share_to_weibo);
		}

		@Override
		public Void call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("content", editBox.getText().toString());
			// The image is sent only when share/get returned a non-empty name.
			if (shareImage.length() != 0) {
				httpParams.put("img", shareImage);
			}
			httpParams.put("app", appToShare);

			httpHelper.postNoResponse("share", httpParams);
			return null;
		}

		@Override
		protected void onSuccess(Void t) throws Exception {
			ContextToast.show(context, R.string.toast_success_share, Toast.LENGTH_SHORT);
			finish();
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			ContextToast.show(context, R.string.toast_fail_share, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void updateSkins(ThemeMode mode) {
		super.updateSkins(mode);
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		((ImageView) findViewById(R.id.img_flag)).setImageResource(R.drawable.ic_img_flag_night);
		((ImageView) findViewById(R.id.at)).setImageResource(R.drawable.at_button_night);
	}

	private SinaSSOHelper ssoHelper;

	private void authorizeByWebView() {
		new LoadAuthorizeUrlTask(this, appToShare, true).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is compared with the low 16 bits of each resource id, so a code passed
		// without that truncation would not match.
		if (requestCode == (short) R.id.request_code_weibo_oauth_activity) {
			if (resultCode == R.id.result_code_sina_oauth || resultCode == R.id.result_code_qq_oauth) {
				loginSuccessfully();
			}
		} else if (requestCode == (short) R.id.request_code_sina_sso) {
			// ssoHelper is only set by the Sina authorize click, so without it the result cannot
			// be handled and a failure toast is shown.
			if (ssoHelper != null) {
				ssoHelper.onAuthorizeResult(requestCode, resultCode, data);
			} else {
				ContextToast.show(this, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Refreshes the user details, switches the button to share, and sets RESULT_OK so the starting
	 * activity sees the new binding.
	 */
	private void loginSuccessfully() {
		loadUserDetailInfoTask.execute(this, true, null);
		updateTopbar(true);
		setResult(RESULT_OK);
	}

	/**
	 * Started for a result under request_code_share_activity, which loginSuccessfully answers with
	 * RESULT_OK.
	 */
	public static void startFrom(Activity activity, MobileSocialConnectApp appToShare, String itemId) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_APP_TO_SHARE, appToShare);
		bundle.putString(EXTRA_ITEM_ID, itemId);
		Utils.startActivityForResult(activity, R.string.uri_share_component, bundle,
				R.id.request_code_share_activity);
	}

	/**
	 * Opens the user list with no extras, under its own request code.
	 */
	public void showAtUserListPage(View v) {
		Utils.startActivityForResult(this, R.string.uri_at_user_list_component, null,
				R.id.request_code_at_user_list_activity);
	}
}
