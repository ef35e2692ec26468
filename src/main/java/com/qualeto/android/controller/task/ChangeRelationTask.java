package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows or unfollows a user; the direction comes from the state passed to execute. Subclasses
 * show the new state in updateAdapter once the server has taken it.
 */
public abstract class ChangeRelationTask extends ProgressWithLoginAccessTask<Void> {
    @Inject
    private HttpHelper httpHelper;

    private String name;

    /**
     * Fixed once in execute, so the request, the success toast and the failure toast all agree on
     * the direction.
     */
    private boolean following;

    public ChangeRelationTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        // "u" carries the account name of the other user.
        httpParams.put("u", name);
        // following is the state before the request: true unfollows and false follows.
        httpHelper.post(following ? "user/follow/delete" : "user/follow/add", httpParams);
        return null;
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        updateAdapter();
        contextToast.show(following ? R.string.toast_unfollow_succeeded : R.string.toast_follow_succeeded,
                Toast.LENGTH_SHORT);
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        contextToast.show(following ? R.string.toast_unfollow_failed : R.string.toast_follow_failed,
                Toast.LENGTH_SHORT);
    }

    /**
     * Called after the server changed the relation, so the list shows the new state.
     */
    protected abstract void updateAdapter();

    /**
     * @param name the account name of the user to follow or unfollow
     * @param following whether the login user follows that user now; a null counts as false
     */
    public void execute(String name, Boolean following) {
        this.name = name;
        // Unboxing a null Boolean would throw NullPointerException, so null is checked first.
        this.following = following != null && following;
        execute();
    }
}
