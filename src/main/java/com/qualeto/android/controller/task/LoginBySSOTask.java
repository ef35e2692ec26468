/*
 * Completes a sign-in through the SINA app binding, passing "login/bindapp/SINA" to the parent
 * task. On success it reads the "user" from the JSON reply, stores it with the email, cookie and
 * device id through userService, and then calls afterLogin, which subclasses supply.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.model.domain.mobile.MobileUser;

import org.codehaus.jackson.JsonNode;

public abstract class LoginBySSOTask extends BindBySSOTask {

    public LoginBySSOTask(Context context) {
        super(context, "login/bindapp/SINA");
    }

    @Override
    protected void onSuccess(JsonNode result) throws Exception {
        MobileUser loginUser =
            jacksonMapper.fromJson(result, MobileUser.class, "user");
        // A reply without a user counts as a failed login: nothing is stored, afterLogin is not
        // called, and the server's "msg" is shown when the reply has one.
        if (loginUser != null) {
            UserService.LoginUserInfo loginUserInfo =
                new UserService.LoginUserInfo(loginUser, jacksonMapper.fromJson(
                    result, String.class, "email"), jacksonMapper.fromJson(
                    result, String.class, "cookie"), userService.getDeviceId());
            userService.updateUserInfo(loginUserInfo);

            afterLogin();
        } else {
            String msg =
                jacksonMapper.fromJson(result, String.class, "msg");
            if (msg != null) {
                ContextToast.show(context, msg,
                    Toast.LENGTH_SHORT);
            }
        }
    }

    protected abstract void afterLogin();
}
