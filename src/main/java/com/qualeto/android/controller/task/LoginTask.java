/*
 * Logs a user in with an email and password in the background, behind a progress dialog.
 * execute(email, password) stores the credentials and starts the task; call posts them to "login";
 * onSuccess reads the reply. With a "loginUser" in the reply, the returned cookie is set on
 * httpHelper. A legacy account is sent to the registration screen with its email. Any other
 * account is saved through userService and then passed to afterLogin.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseRegistrationActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class LoginTask extends ProgressAsyncTask<JsonNode> {
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ActivityService activityService;
    @Inject
    protected JacksonMapper jacksonMapper;
    private String email;
    private String password;
    private boolean remainInCurrentActivity;

    public LoginTask(Context context, boolean remainInCurrentActivity) {
        super(context, R.string.progressing_text_login);
        this.remainInCurrentActivity = remainInCurrentActivity;
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("email", email);
        httpParams.put("password", password);
        // Cookies are switched off for this request and switched back on in onFinally, so the
        // setting is undone whether the post succeeds or fails.
        httpHelper.setNoCookie(true);
        return httpHelper.post("login", httpParams);
    }

    @Override
    protected void onSuccess(JsonNode node) throws Exception {
        MobileUser loginUser =
            jacksonMapper.fromJson(node, MobileUser.class, "loginUser");
        if (loginUser == null) {
            // The server's own message (its "msg") when it gives one.
            contextToast.show(node.path("msg").isTextual() ? node.get("msg").getTextValue() : context.getString(R.string.login_error), Toast.LENGTH_SHORT);
        } else {
            String cookie =
                jacksonMapper.fromJson(node, String.class, "cookie");
            httpHelper.setCookie(cookie);
            String email =
                jacksonMapper.fromJson(node, String.class, "email");
            // For a legacy account the cookie is set but the user info is not stored and
            // afterLogin is not called.
            if (loginUser.isLegacy()) {
                BaseRegistrationActivity.startFrom(context,
                    remainInCurrentActivity, email);
            } else {
                userService.updateUserInfo(new UserService.LoginUserInfo(loginUser, email,
                    cookie, userService.getDeviceId()));
                afterLogin();
            }
        }
    }

    @Override
    protected void processOwnException(final Exception e)
            throws RuntimeException {
        // Shows the exception's own message as a short toast.
        contextToast.show(e.getMessage(), Toast.LENGTH_SHORT);
    }

    public void execute(String email, String password) {
        this.email = email;
        this.password = password;
        execute();
    }

    @Override
    protected void onFinally() throws RuntimeException {
        httpHelper.setNoCookie(false);
        super.onFinally();
    }

    /**
     * Subclasses may override this; by default it hands the context and remainInCurrentActivity to
     * activityService.
     */
    protected void afterLogin() {
        activityService.processAfterLogin(context, remainInCurrentActivity);
    }
}
