package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.view.XListView;

/**
 * Loads one user's updates of one UserUpdateType, newest first, a page at a time. Only the login
 * user's own lists are saved to a file, which the screen shows before the first load.
 */
public class LoadUserUpdatesTask extends AbstractLoadUpdatesTask {
    private String screenName;

    private UserUpdateType userUpdateType;

    public LoadUserUpdatesTask(Context context, XListView listView, boolean isLoginUser, String screenName,
            UserUpdateType userUpdateType) {
        // The API path comes from the update type.
        super(context, userUpdateType.getPath(), listView, isLoginUser, false);
        this.screenName = screenName;
        this.userUpdateType = userUpdateType;
    }

    @Override
    protected void onPreExecute() throws Exception {
        super.onPreExecute();
        // "n" names the user whose updates are loaded.
        addParam("n", screenName);
        // A refresh sends no time and gets the newest page; load-more asks for what is older.
        addParam("t", getActionTimeInMs(loadMode));
    }

    /**
     * One file per type and user, so another user's page never lands in the login user's list.
     */
    @Override
    public String getFilename() {
        // For example, a type named SHARED and the screen name u1 give "user_shared_updates_u1".
        return "user_" + userUpdateType.name().toLowerCase() + "_updates_" + screenName;
    }
}
