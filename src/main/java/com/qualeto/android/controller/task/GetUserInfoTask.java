package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;

/**
 * Loads the user of the current session (after registration the cookie is set but the user is not
 * yet known), stores it as the login user and runs the after-login step.
 */
public class GetUserInfoTask extends ProgressAsyncTask<JsonNode> {
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ActivityService activityService;
    @Inject
    private JacksonMapper jacksonMapper;
    /**
     * Passed to processAfterLogin to decide whether the user stays on this screen.
     */
    private boolean remainInCurrentActivity;

    public GetUserInfoTask(Context context, boolean remainInCurrentActivity) {
        super(context, R.string.progressing_text_login);
        this.remainInCurrentActivity = remainInCurrentActivity;
    }

    @Override
    public JsonNode call() throws Exception {
        return httpHelper.get("login/user", new HashMap<String, Object>(), Arrays.asList("loginUser"));
    }

    @Override
    protected void onSuccess(JsonNode node) throws Exception {
        MobileUser loginUser = jacksonMapper.fromJson(node, MobileUser.class, "loginUser");
        // With no user in the answer, nothing is stored and the after-login step does not run.
        if (loginUser == null) {
            contextToast.show(R.string.toast_get_user_info_failed, Toast.LENGTH_SHORT);
        } else {
            // The email is read from its own field of the answer and may be absent.
            String email = jacksonMapper.fromJson(node, String.class, "email");
            // The session cookie is the one the registration answer set on the HTTP helper.
            userService.updateUserInfo(new UserService.LoginUserInfo(loginUser, email,
                httpHelper.getCookie(), userService.getDeviceId()));
            // Runs only after the login user has been stored, so the after-login step sees it.
            activityService.processAfterLogin(context, remainInCurrentActivity);
        }
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        // A failed request gets the same toast as an answer without a user.
        contextToast.show(R.string.toast_get_user_info_failed, Toast.LENGTH_SHORT);
    }
}
