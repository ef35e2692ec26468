/*
 * Base screen that shows whether the login user has bound a Sina and a QQ weibo account, and lets
 * the user act on each one. The binding state comes from LoadUserDetailInfoTask: each button's
 * text and background depend on whether that app is a key in the user's app-user-name map. A click
 * reloads the details and then passes the current bound state to one WeiboBindingHandler, created
 * lazily. That handler's onBound re-reads the state and its afterBound opens the weibo setting
 * screen. Activity results are also sent to that handler.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.WeiboBindingHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

public abstract class BaseWeiboBindingActivity extends TrackedRoboActivity {
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	@Inject
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weibo_binding);

		initTopBar();
		// The button state is loaded in onCreate with the flag true, the same argument the click
		// handlers compute as needRefresh.
		updateBindingState();
	}

	private void updateBindingState() {
		loadUserDetailInfoTask.execute(this, true, new LoadUserDetailInfoTask.LoadCallback() {
			@Override
			protected void onSuccess(Context context, UserDetailInfo data) {
				Map<MobileSocialConnectApp, String> appUserNames = data.getUserDetail().getAppUserNames();
				Button sinaButton = (Button) findViewById(R.id.sina_weibo);
				Button qqButton = (Button) findViewById(R.id.qq_weibo);
				// A bound app gets the sync-setting label and the state 2 background, and an
				// unbound app gets the unbinding label and the state 1 background. The QQ button
				// below follows the same rule.
				if (appUserNames.containsKey(MobileSocialConnectApp.SINA)) {
					sinaButton.setText(R.string.weibo_sync_setting);
					sinaButton.setBackgroundResource(R.drawable.ic_btn_state_2_bg);
				} else {
					sinaButton.setText(R.string.unbinding_weibo);
					sinaButton.setBackgroundResource(R.drawable.ic_btn_state_1_bg);
				}
				if (appUserNames.containsKey(MobileSocialConnectApp.QQ)) {
					qqButton.setText(R.string.weibo_sync_setting);
					qqButton.setBackgroundResource(R.drawable.ic_btn_state_2_bg);
				} else {
					qqButton.setText(R.string.unbinding_weibo);
					qqButton.setBackgroundResource(R.drawable.ic_btn_state_1_bg);
				}
			}
		});
	}

	protected abstract void initTopBar();

	private WeiboBindingHandler weiboBindingHandler;

	/**
	 * Lazy creation keeps one handler per activity, so clicks and onActivityResult reach the same
	 * instance and any state it holds.
	 */
	private WeiboBindingHandler getWeiboBindingHandler() {
		if (weiboBindingHandler == null) {
			weiboBindingHandler = new WeiboBindingHandler(this) {
				@Override
				public void onBound() {
					BaseWeiboBindingActivity.this.updateBindingState();
				}

				@Override
				protected void afterBound(MobileSocialConnectApp app) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("app", app);
					Utils.startActivity(activity, R.string.uri_weibo_setting_component, bundle);
				}
			};
		}
		return weiboBindingHandler;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed on whatever its request code, so the handler must pick out its
		// own requests.
		getWeiboBindingHandler().onActivityResult(requestCode, resultCode, data);
	}

	public void clickForSinaAuth(View v) {
		// An empty button label, as before updateBindingState has set it, asks for a refresh. Once
		// the button is labelled, false is passed.
		boolean needRefresh = ((Button) v).getText().length() == 0;
		loadUserDetailInfoTask.execute(this, needRefresh, new LoadUserDetailInfoTask.LoadCallback() {
			@Override
			protected void onSuccess(Context context, UserDetailInfo data) {
				// The bound flag comes from the details just loaded, not from the button's text or
				// background.
				getWeiboBindingHandler().clickOnSinaWeibo(
						data.getUserDetail().getAppUserNames().containsKey(MobileSocialConnectApp.SINA));
			}
		});
	}

	public void clickForQQAuth(View v) {
		// This is the same flow as the Sina handler, keyed on QQ instead.
		boolean needRefresh = ((Button) v).getText().length() == 0;
		loadUserDetailInfoTask.execute(this, needRefresh, new LoadUserDetailInfoTask.LoadCallback() {
			@Override
			protected void onSuccess(Context context, UserDetailInfo data) {
				getWeiboBindingHandler().clickOnQQWeibo(
						data.getUserDetail().getAppUserNames().containsKey(MobileSocialConnectApp.QQ));
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public void updateSkins(ThemeMode target) {
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		SkinUtil.updateViewBackgroundResource(findViewById(R.id.layout_sina), R.drawable.round_corner_item_single_bg_night);
		SkinUtil.updateViewBackgroundResource(findViewById(R.id.layout_qq), R.drawable.round_corner_item_single_bg_night);
		((TextView) findViewById(R.id.sina_weibo_title)).setTextColor(getResources().getColor(R.color.color_4));
		((TextView) findViewById(R.id.qq_weibo_title)).setTextColor(getResources().getColor(R.color.color_4));
	}
}
