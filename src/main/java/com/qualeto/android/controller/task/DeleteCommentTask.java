/*
 * Deletes one comment by id through a "comment/delete" post and shows a success or failure toast;
 * execute(String) stores the id before running.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class DeleteCommentTask extends ProgressWithLoginAccessTask<Void> {
    @Inject
    private HttpHelper httpHelper;

    public DeleteCommentTask(Context context) {
        super(context);
    }

    private String commentId;

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<>();
        httpParams.put("id", commentId);
        httpHelper.post("comment/delete", httpParams);
        return null;
    }

    public void execute(String commentId) {
        // The id is stored in a field so that call and later getCommentId see it.
        this.commentId = commentId;
        execute();
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        contextToast.show(R.string.toast_delete_comment_successed, Toast.LENGTH_SHORT);
    }

    @Override
    protected void processOwnException(final Exception e) throws RuntimeException {
        contextToast.show(R.string.toast_delete_comment_failed, Toast.LENGTH_SHORT);
    }

    /**
     * Lets a caller find out which comment this task deleted.
     */
    public String getCommentId() {
        return commentId;
    }

    @Override
    protected void onFinally() throws RuntimeException {
        super.onFinally();
        // The context is cleared only after the superclass has finished its own cleanup, which may
        // still need it.
        context = null;
    }
}
