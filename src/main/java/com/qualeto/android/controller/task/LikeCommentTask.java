/*
 * Toggles the login user's like on one comment: it posts to "comment/cancelLike" when already
 * liked and to "comment/like" otherwise, then shows the matching success or failure toast.
 * execute(String, boolean) stores the id and current state before running.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class LikeCommentTask extends ProgressWithLoginAccessTask<Void> {
    @Inject
    private HttpHelper httpHelper;

    public LikeCommentTask(Context context) {
        super(context);
    }

    private String commentId;

    /**
     * The like state before the request; it selects both the endpoint and the toast messages.
     */
    private boolean isLikeByLoginUser;

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<>();
        httpParams.put("id", commentId);
        httpHelper.post(isLikeByLoginUser ? "comment/cancelLike" : "comment/like", httpParams);
        return null;
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        contextToast.show(isLikeByLoginUser ? R.string.toast_dislike_comment_successed
                : R.string.toast_like_comment_successed, Toast.LENGTH_SHORT);
    }

    /**
     * Both fields must be set before execute() so that call and the result callbacks agree on the
     * action.
     */
    public void execute(String commentId, boolean isLikeByLoginUser) {
        this.commentId = commentId;
        this.isLikeByLoginUser = isLikeByLoginUser;
        execute();
    }

    @Override
    protected void processOwnException(final Exception e) throws RuntimeException {
        contextToast.show(isLikeByLoginUser ? R.string.toast_dislike_comment_failed
                : R.string.toast_like_comment_failed, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onFinally() throws RuntimeException {
        super.onFinally();
        // The context is cleared after the superclass cleanup, so it is not held once the task is
        // done.
        context = null;
    }
}
