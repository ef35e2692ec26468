/*
 * Web-view OAuth screen that takes the access parameters from the base flow, posts them through an
 * AuthorizeTask, and closes with a result code that tells the caller which provider succeeded.
 */
package com.qualeto.android.controller.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.task.AuthorizeTask;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.InjectView;

public class WeiboOAuthActivity extends WebViewOAuthActivity {

	@InjectView(R.id.top_bar_title)
	private TextView titleView;

	@Override
	protected void initTopBar() {
		titleView.setText(R.string.title_weibo_connect);
		// The progress bar from the base class is hidden as soon as the top bar is set up.
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	protected void startAuthorize(Map<String, Object> mAccessParams) {
		// Only the QQ flow carries a token secret
		MobileSocialConnectApp app = (tokenSecret == null ? MobileSocialConnectApp.SINA :MobileSocialConnectApp.QQ);
		new AuthorizeTask(this,app) {
			@Override
			protected void onSuccess(JsonNode result) throws Exception {
				String errorMsg = WeiboOAuthActivity.this.jacksonMapper.fromJson(result,
						String.class, "error");
				// A reply without an "error" field counts as success; otherwise the screen stays
				// open and the message is shown in a long toast.
				if (errorMsg == null) {
					// The result code repeats the token-secret test used to pick the app, so a
					// null secret reports Sina and any secret reports QQ.
					WeiboOAuthActivity.this.setResult(WeiboOAuthActivity.this.tokenSecret==null?R.id.result_code_sina_oauth:R.id.result_code_qq_oauth);
					WeiboOAuthActivity.this.finish();
				} else {
					contextToast.show(errorMsg, Toast.LENGTH_LONG);
				}
			}
		}.execute(mAccessParams);
	}

}
