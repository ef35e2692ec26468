/*
 * Base for the app's background tasks, adding shared error handling to RoboAsyncTask with injected
 * user, HTTP, toast and file helpers. An authentication failure sends a custom report, marks the
 * user info invalid and starts a new login. A network error is logged, and also shown as a toast
 * unless the task is marked as background work. An interrupted channel goes to onInterrupted.
 * Anything else is logged and passed to processOwnException.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.util.RoboAsyncTask;

public abstract class QualetoAsyncTask<T> extends RoboAsyncTask<T> {
    protected final Logger logger = new Logger(getClass());

    @Inject
    protected UserService userService;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    protected ContextToast contextToast;
    @Inject
    private FileHelper fileHelper;

    /**
     * False by default, so network errors are shown as a toast; setBackgroudWork(true) silences
     * that toast for this task.
     */
    private boolean backgroudWork;

    protected QualetoAsyncTask(Context context) {
        super(context);
    }

    protected QualetoAsyncTask(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Subclasses override this to report errors that fall outside the cases in onException; by
     * default such errors are only logged.
     */
    protected void processOwnException(Exception e) throws RuntimeException {

    }

    @Override
    protected void onException(final Exception e) throws RuntimeException {
        if (e instanceof HttpHelper.AuthenticationException) {
            // The report carries the current cookie, the extra headers and the saved
            // "app_user_info" JSON.
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("cookie", httpHelper.getCookie());
            dataMap.put("extraHeaders", httpHelper.getExtraHeaders());
            JsonNode userInfo = null;
            // If the file can't be read, userInfo stays null and the report is still sent with a
            // null entry.
            try {
                userInfo =
                    fileHelper.read("app_user_info", JsonNode.class);
            } catch (JacksonMapper.JacksonException e1) {
            }
            dataMap.put("userInfo", userInfo);
            new SendCustomReportTask().execute(dataMap,
                HttpHelper.AuthenticationException
                    .INSTANCE, Thread.currentThread());
            userService.markUserInfoInvalid();
            Utils.reLogin(context);
        } else if (e instanceof HttpHelper.NetworkErrorException) {
            logger.w(e.getMessage());
            if (!backgroudWork) {
                contextToast.show(R.string.network_error,
                    Toast.LENGTH_LONG);
            }
        } else if (e instanceof ClosedByInterruptException) {
            onInterrupted(e);
        } else {
            logger.e(e);
            processOwnException(e);
        }
    }

    protected void setBackgroudWork(boolean backgroudWork) {
        this.backgroudWork = backgroudWork;
    }
}
