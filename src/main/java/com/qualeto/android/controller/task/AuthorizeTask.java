package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Posts what the web authorization returned (the OAuth 2 code, or the OAuth 1 token, verifier and
 * token secret) to the server, which binds the app to the logged-in user or logs in with it.
 * Callers read the answer.
 */
public abstract class AuthorizeTask extends ProgressAsyncTask<JsonNode> {
    @Inject
    private HttpHelper httpHelper;
    private final MobileSocialConnectApp app;
    /**
     * Set only through execute(Map); call() posts it as given.
     */
    private Map<String, Object> accessParams;

    public AuthorizeTask(Activity activity, MobileSocialConnectApp app) {
        super(activity, R.string.progressing_text_authorize);
        this.app = app;
    }

    @Override
    public JsonNode call() throws Exception {
        // The enum name of the app forms the request path, so each MobileSocialConnectApp value
        // has its own path.
        return httpHelper.post("oauth/authorize/" + app.name(), accessParams);
    }

    @Override
    protected abstract void onSuccess(JsonNode result) throws Exception;

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        // Every failure shows the same toast, whichever app was authorized.
        contextToast.show(R.string.toast_weibo_authorize_failed, Toast.LENGTH_SHORT);
    }

    public void execute(Map<String, Object> accessParams) {
        this.accessParams = accessParams;
        execute();
    }
}
