package com.qualeto.android.controller.task;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.WebViewOAuthActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Asks the server for the web authorize address of a weibo app and opens it: a logged-in user
 * binds the app (WeiboOAuthActivity), anyone else logs in with it (WeiboConnectActivity). Both
 * are started for request_code_weibo_oauth_activity, cast to short like every request code.
 */
public class LoadAuthorizeUrlTask extends ProgressAsyncTask<JsonNode> {
    /**
     * Put only for a user who is not logged in, for the login flow.
     */
    private static final String EXTRA_REMAIN_IN_CURRENT_ACTIVITY = "remainInCurrentActivity";
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    private final Activity activity;
    private final MobileSocialConnectApp app;
    private final boolean remainInCurrentActivity;

    public LoadAuthorizeUrlTask(Activity activity, MobileSocialConnectApp app, boolean remainInCurrentActivity) {
        super(activity);
        this.activity = activity;
        this.app = app;
        this.remainInCurrentActivity = remainInCurrentActivity;
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // The enum constant's name is sent as "app".
        params.put("app", app.name());
        return httpHelper.get("oauth/authorize_url", params, Arrays.asList("url"));
    }

    @Override
    protected void onSuccess(JsonNode node) throws Exception {
        Bundle extras = new Bundle();
        extras.putString(WebViewOAuthActivity.EXTRA_AUTHORIZE_URL, jacksonMapper.fromJson(node, String.class, "url"));
        // Only an OAuth 1 app (QQ) has a request token secret; null means Sina's OAuth 2.
        extras.putString(WebViewOAuthActivity.EXTRA_TOKEN_SECRET, jacksonMapper.fromJson(node, String.class, "tokenSecret"));
        int uriId;
        // The login state is checked when the answer arrives, not when the task started.
        if (userService.isLoggedIn()) {
            uriId = R.string.uri_weibo_oauth_component;
        } else {
            uriId = R.string.uri_weibo_connect_component;
            extras.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
        }
        // The result returns under this short value, so the receiving code must compare with the
        // same cast.
        Utils.startActivityForResult(activity, uriId, extras, (short) R.id.request_code_weibo_oauth_activity);
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        // Every failure, including a missing "url", shows the same toast.
        contextToast.show(R.string.toast_weibo_authorize_failed, Toast.LENGTH_SHORT);
    }
}
