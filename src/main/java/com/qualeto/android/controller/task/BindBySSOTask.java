package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.service.JacksonMapper;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Posts the token a Sina SSO authorization returned (accessToken, expire, refreshToken) to the
 * given path: binding it to the logged-in user, or logging in with it (LoginBySSOTask). Callers
 * decide what the answer means.
 */
public abstract class BindBySSOTask extends ProgressAsyncTask<JsonNode> {
    @Inject
    private HttpHelper httpHelper;
    @Inject
    protected JacksonMapper jacksonMapper;
    private final String apiPath;
    /**
     * Set by execute(Map) just before execute(); call() posts whatever was set last.
     */
    private Map<String, Object> ssoParams;

    public BindBySSOTask(Context context, String apiPath) {
        super(context, R.string.progressing_text_authorize);
        this.apiPath = apiPath;
    }

    @Override
    public JsonNode call() throws Exception {
        // The answer is returned untouched, and each subclass interprets it in onSuccess.
        return httpHelper.post(apiPath, ssoParams);
    }

    @Override
    protected abstract void onSuccess(JsonNode result) throws Exception;

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        // Every failure shows the same toast, whatever its cause.
        contextToast.show(R.string.toast_weibo_authorize_failed, Toast.LENGTH_SHORT);
    }

    public void execute(Map<String, Object> ssoParams) {
        this.ssoParams = ssoParams;
        execute();
    }
}
