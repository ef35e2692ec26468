/*
 * Gets a session cookie by posting the device id to "first", stores the cookie and id through
 * UserService, and runs the request again after failures up to a limit of three attempts. With an
 * activity and a callback it shows a progress dialog, toasts errors and reports to the callback;
 * with no callback it runs silently as background work. execute(Activity, LoadCallback) cancels
 * any earlier run and resets the counters, and onFinally releases the dialog and activity once the
 * task has succeeded or has given up.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.util.SafeAsyncTask;

public class AuthenticateTask extends SafeAsyncTask<String> {
    private static final Logger logger = new Logger(AuthenticateTask.class);
    private static final int RETRY_COUNT_LIMIT = 3;
    private HttpHelper httpHelper;
    private UserService userService;
    private String identifier;

    private Activity activity;
    private LoadCallback callback;
    /**
     * Failed attempts since the last execute(Activity, LoadCallback); it reaches the limit at once
     * for network errors.
     */
    private int tryCount;
    private boolean success = false;
    private ProgressingDialog progressDialog;

    public AuthenticateTask(HttpHelper httpHelper, UserService userService) {
        this.httpHelper = httpHelper;
        this.userService = userService;
    }

    @Override
    protected void onPreExecute() throws Exception {
        // The dialog is made once and reused by each retry, which calls onPreExecute again and
        // shows it only if it is hidden.
        if (!isBackgroundWork() && progressDialog == null) {
            progressDialog = new ProgressingDialog(activity);
        }
        if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
    }

    @Override
    public String call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        identifier = userService.getDeviceId();
        params.put("device", identifier);
        JsonNode rootNode = httpHelper.post("first", params);
        JsonNode cookie = rootNode.get("cookie");
        // A JSON null cookie throws here; a missing field makes get return null and fails with a
        // NullPointerException. Both count as non-network failures and are retried.
        if (!cookie.isNull()) {
            return cookie.asText();
        }
        throw new JacksonMapper.JacksonException("cookie field is null!");
    }

    @Override
    protected void onSuccess(String cookie) throws Exception {
        userService.updateUserInfo(new UserService.AppUserInfo(cookie, identifier));

        if (!isBackgroundWork()) callback.onSuccess();
        success = true;
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // Network errors are not retried, so tryCount is set to the limit; other failures run
        // again until tryCount reaches the limit.
        if (e instanceof HttpHelper.NetworkErrorException) {
            tryCount = RETRY_COUNT_LIMIT;
            if (!isBackgroundWork()) {
                ContextToast.show(activity, R.string.network_error, Toast.LENGTH_LONG);
                callback.onException();
            }
        } else {
            logger.e(e);
            // Failures one and two run the task again; the third sets tryCount to 3, so it stops
            // and reports.
            tryCount++;
            if (tryCount < RETRY_COUNT_LIMIT) {
                execute();
            } else if (!isBackgroundWork()) {
                ContextToast.show(activity, R.string.toast_fail_authenticate, Toast.LENGTH_LONG);
                callback.onException();
            }
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean canceled = true;
        try {
            // An UnsupportedOperationException from the superclass is ignored, so canceled stays
            // true and release still runs.
            canceled = super.cancel(mayInterruptIfRunning);
        } catch (UnsupportedOperationException e) {
        }
        release();
        return canceled;
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Authentication interrupted.");
    }

    private boolean isBackgroundWork() {
        return callback == null;
    }

    @Override
    protected void onFinally() throws RuntimeException {
        if (!isBackgroundWork()) callback.onFinally();
        // Release happens only after the final attempt, so the dialog stays up across retries.
        if (success || tryCount >= RETRY_COUNT_LIMIT) release();
    }

    public void release() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        activity = null;
    }

    public void execute(Activity activity, LoadCallback callback) {
        // Cancelling first also releases the old dialog and activity before the new ones are
        // stored.
        cancel(true);
        this.activity = activity;
        this.callback = callback;
        this.tryCount = 0;
        this.success = false;
        execute();
    }

    public static abstract class LoadCallback {
        protected abstract void onSuccess();

        protected abstract void onException();

        protected void onFinally() {
        }
    }
}
