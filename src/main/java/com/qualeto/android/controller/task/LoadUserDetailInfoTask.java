/*
 * Loads a user's profile details in the background for a screen name, keeping the login user's
 * copy in memory and in a local file. Each run starts from one of the execute overloads, which
 * stores its inputs; onPreExecute then picks the fields to request, and call resolves the result
 * from memory, the saved file or the "user/popup/profile" request. The outcome is reported through
 * onSuccess or onException and a LoadCallback, and onFinally tidies up. The instance is reused
 * across runs: cachedUserDetailInfo survives them, while context and exception are cleared after
 * each one.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;
import com.qualeto.model.domain.mobile.MobileUserGroup;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

public class LoadUserDetailInfoTask extends SafeAsyncTask<UserDetailInfo> {
    private static final String USER_DETAIL = "userDetail";
    private static final String PAGE_USER = "pageUser";
    private static final String IS_FOLLOWING = "isFollowing";
    private static final String IS_FOLLOWED = "isFollowed";
    private static final String GROUPS = "groups";
    private static final String USER_PROMPTS = "userPrompts";
    /**
     * Name under which fileHelper stores the login user's details; it is written only after a
     * successful request and read back by readLoginUserDetailInfo.
     */
    private static final String LOGIN_USER_DETAIL_INFO_FILENAME =
        "login_user_detail_info";

    private static final Logger logger = new Logger(
        LoadUserDetailInfoTask.class);

    private UserService userService;
    private FileHelper fileHelper;
    private HttpHelper httpHelper;
    private JacksonMapper jacksonMapper;

    public LoadUserDetailInfoTask(HttpHelper httpHelper, FileHelper fileHelper,
            JacksonMapper jacksonMapper, UserService userService) {
        this.httpHelper = httpHelper;
        this.fileHelper = fileHelper;
        this.jacksonMapper = jacksonMapper;
        this.userService = userService;
    }

    /**
     * Assigned only inside login-user branches, so it only ever holds the login user's details;
     * clearCache empties it.
     */
    private UserDetailInfo cachedUserDetailInfo;
    private ProgressingDialog progressDialog;
    private Context context;
    /**
     * Set when the request fails; if the saved copy is returned anyway, onSuccess still reports
     * the error through it.
     */
    private Exception exception;
    private LoadCallback callback;
    private String screenName;
    /**
     * Set to null by execute, which makes onPreExecute choose the list again for the new run.
     */
    private List<String> fields;
    private boolean showProgressing;
    private boolean forceUpdate;

    @Override
    protected void onPreExecute() throws Exception {
        if (showProgressing) {
            progressDialog = new ProgressingDialog(context,
                R.string.toast_loading_user_detail_info);
            progressDialog.show();
        }
        // The field list is computed anew for each run that execute starts, as the login state or
        // screen name may have changed. The follow flags are requested only for other users.
        if (fields == null) {
            fields =
                isLoginUser() ? Arrays.asList(USER_DETAIL, PAGE_USER, GROUPS,
                    USER_PROMPTS) : Arrays.asList(USER_DETAIL, PAGE_USER,
                    IS_FOLLOWING, IS_FOLLOWED, GROUPS, USER_PROMPTS);
        }
    }

    @Override
    public UserDetailInfo call() throws Exception {
        // Without forceUpdate the order is: memory cache, then the disk copy (login user only),
        // then the network. The memory cache is returned only for the screen name it was loaded
        // for.
        if (!forceUpdate) {
            if (cachedUserDetailInfo != null
                    && screenName.equals(cachedUserDetailInfo.getUser().getScreenName())) {
                return cachedUserDetailInfo;
            }
            if (isLoginUser()) {
                UserDetailInfo userDetailInfo = readLoginUserDetailInfo();
                if (userDetailInfo != null) {
                    cachedUserDetailInfo = userDetailInfo;
                    return userDetailInfo;
                }
            }
        }

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("n", screenName);
            // "n" carries the screen name, and fields names the keys the reply should contain;
            // each key is then read from the same node.
            JsonNode node =
                httpHelper.get("user/popup/profile", params, fields);
            MobileUserDetail userDetail =
                jacksonMapper.fromJson(node, MobileUserDetail.class,
                    USER_DETAIL);
            MobileUser pageUser =
                jacksonMapper.fromJson(node, MobileUser.class, PAGE_USER);

            // When the user detail lists no app user names, every MobilePrompt value is used and
            // the reply's userPrompts list is not read.
            UserDetailInfo userDetailInfo =
                new UserDetailInfo(
                    pageUser,
                    userDetail,
                    jacksonMapper.fromJson(node, Boolean.class, IS_FOLLOWING),
                    jacksonMapper.fromJson(node, Boolean.class, IS_FOLLOWED),
                    jacksonMapper.fromJson(node,
                        new TypeReference<List<MobileUserGroup>>() {
                        }, GROUPS), userDetail.getAppUserNames().isEmpty() ?
                        Arrays.asList(MobilePrompt.values()) : jacksonMapper.fromJson(
                            node, new TypeReference<List<MobilePrompt>>() {
                            }, USER_PROMPTS));

            // Only the login user's details are written to the file, put in the memory cache and
            // passed to userService as the updated user.
            if (isLoginUser()) {
                fileHelper.write(userDetailInfo,
                    LOGIN_USER_DETAIL_INFO_FILENAME);
                cachedUserDetailInfo = userDetailInfo;
                userService.updateUser(pageUser);
            }
            return userDetailInfo;
        } catch (Exception e) {
            // The error is kept even if a saved copy is returned below, so onSuccess can still
            // show it.
            exception = e;
            // fall back to the locally saved info of the login user
            if (isLoginUser()) {
                UserDetailInfo userDetailInfo = readLoginUserDetailInfo();
                if (userDetailInfo != null) {
                    cachedUserDetailInfo = userDetailInfo;
                    return userDetailInfo;
                }
            }
            // Rethrowing sends the failure to onException when there is no usable saved copy.
            throw e;
        }
    }

    private UserDetailInfo readLoginUserDetailInfo()
            throws JacksonMapper.JacksonException {
        UserDetailInfo userDetailInfo =
            fileHelper.read(LOGIN_USER_DETAIL_INFO_FILENAME,
                UserDetailInfo.class);
        // A saved record with no user, or one saved under the screen name the user had before
        // changing it, is treated as absent, so the caller goes on to the network or rethrows.
        if (userDetailInfo.getUser() == null
                || !screenName.equals(userDetailInfo.getUser().getScreenName())) {
            userDetailInfo = null;
        }
        return userDetailInfo;
    }

    /**
     * Returns false when nobody is logged in; otherwise it compares the requested screen name with
     * the login user's.
     */
    private boolean isLoginUser() {
        return !userService.isLoggedIn() ? false : screenName.equals(userService
                .getLoginUserInfo().getUser().getScreenName());
    }

    @Override
    protected void onSuccess(UserDetailInfo userDetailInfo) throws Exception {
        // Checking context guards against a run whose context onFinally has already cleared.
        if (callback != null && userDetailInfo != null && context != null) {
            callback.onSuccess(context, userDetailInfo);
        }
        // Reached with a non-null exception only when the request failed and the saved copy was
        // returned instead.
        if (exception != null) {
            showAndLogException(exception);
        }
    }

    @Override
    protected void onInterrupted(final Exception e) {}

    @Override
    protected void onException(final Exception e) throws RuntimeException {
        showAndLogException(e);
        if (callback != null) {
            callback.onException(context, e);
        }
    }

    /**
     * Network errors only show a toast. Authentication errors mark the stored user info invalid
     * and start a new login. Any other error is logged, shown as an invalid-user toast, and leads
     * to the screen being closed.
     */
    private void showAndLogException(final Exception e) {
        if (e instanceof HttpHelper.NetworkErrorException) {
            ContextToast.show(context, R.string.network_error, Toast.LENGTH_SHORT);
        } else if (e instanceof HttpHelper.AuthenticationException) {
            userService.markUserInfoInvalid();
            Utils.reLogin(context);
        } else {
            logger.e(e);
            ContextToast.show(context, R.string.toast_user_is_invalid,
                Toast.LENGTH_SHORT);
            // Waits one second off the UI thread and then finishes the screen, so the context must
            // be an Activity. The context is handed to this delayed task when it is built, before
            // onFinally clears this task's own field.
            new QualetoAsyncTask<Void>(context) {

                @Override
                public Void call() throws Exception {
                    Thread.sleep(1000);
                    return null;
                }

                @Override
                protected void onSuccess(Void t) throws Exception {
                    ((Activity) context).finish();
                }
            }.execute();
        }
    }

    /**
     * Runs after either outcome: it dismisses the dialog, tells the callback, and drops the
     * context and error so the next run starts clean.
     */
    @Override
    protected void onFinally() throws RuntimeException {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (callback != null) {
            callback.onFinally();
        }

        context = null;
        exception = null;
    }

    /**
     * All other execute overloads end here; cached details from earlier runs are kept.
     */
    public void execute(Context context, String screenName, boolean forceUpdate,
            LoadCallback callback, boolean showProgressing) {
        // stop a previous run before reusing this task
        try {
            // The cancel failure is swallowed so the task can still be reused and started.
            cancel(true);
        } catch (UnsupportedOperationException e) {}

        this.context = context;
        this.screenName = screenName;
        this.fields = null;
        this.forceUpdate = forceUpdate;
        this.callback = callback;
        this.showProgressing = showProgressing;
        execute();
    }

    /**
     * Loads the login user's own details and needs login user info to be present in userService.
     */
    public void execute(Context context, boolean forceUpdate,
            LoadCallback callback, boolean showProgressing) {
        execute(
            context,
            userService.getLoginUserInfo().getUser().getScreenName(),
            forceUpdate, callback, showProgressing);
    }

    public void execute(Context context, boolean forceUpdate,
            LoadCallback callback) {
        // Shows progress only when there is a callback and either forceUpdate is set or nothing is
        // cached. For example, forceUpdate false with a cached copy gives false, since the copy in
        // memory can answer at once.
        execute(context, forceUpdate, callback,
            callback != null
                && (forceUpdate || !forceUpdate && cachedUserDetailInfo == null));
    }

    /**
     * After this, a run without forceUpdate falls through to the saved file or the request.
     */
    public void clearCache() {
        cachedUserDetailInfo = null;
    }

    /**
     * Only onSuccess must be supplied; onException and onFinally do nothing unless overridden, and
     * onFinally is called after either outcome.
     */
    public static abstract class LoadCallback {
        protected abstract void onSuccess(Context context,
            UserDetailInfo userDetailInfo);

        protected void onException(Context context, Exception e) {}

        protected void onFinally() {}
    }
}
