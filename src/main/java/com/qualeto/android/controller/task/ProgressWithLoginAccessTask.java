package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

/**
 * ProgressAsyncTask for actions that need a logged-in user. Without one, the login screen is
 * opened over the current screen, which is shown again once the user has logged in, and the task
 * ends without calling the server, onSuccess or processOwnException.
 */
public abstract class ProgressWithLoginAccessTask<T> extends ProgressAsyncTask<T> {

    protected ProgressWithLoginAccessTask(Context context) {
        super(context);
    }

    protected ProgressWithLoginAccessTask(Context context, int msgRes) {
        super(context, msgRes);
    }

    @Override
    protected void onPreExecute() throws Exception {
        // The login is checked before super, so a run that ends at once never shows the dialog.
        if (!userService.isLoggedIn()) {
            if (context instanceof Activity) {
                // The login screen only closes itself after the login, back to this screen.
                Bundle bundle = new Bundle();
                bundle.putBoolean("remainInCurrentActivity", true);
                Utils.startActivity(context, R.string.uri_login_component, bundle);
            } else {
                // A context that is not an Activity cannot open the login screen over itself.
                Utils.reLogin(context);
            }
            // Throwing here ends the run before call(), and onException then swallows it.
            throw new LoginRequiredException();
        }
        super.onPreExecute();
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // The login screen is already on its way; nothing else is reported.
        if (!(e instanceof LoginRequiredException)) {
            super.onException(e);
        }
    }

    /**
     * This class is private, so no other code can throw it and have its error silenced.
     */
    private static final class LoginRequiredException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
