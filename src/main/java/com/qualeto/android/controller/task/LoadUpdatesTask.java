package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.view.XListView;

/**
 * Loads the friends' updates of the login user, narrowed to one user group when the current
 * update type item names one. Each load is cached to its own file.
 */
public class LoadUpdatesTask extends AbstractLoadUpdatesTask {
    private static final String FILENAME = "friends_updates";

    /**
     * When this is null or has no group id, the updates of all friends are loaded.
     */
    private TopBarPopupItem currentUpdateTypeItem;

    public LoadUpdatesTask(Context context, XListView listView) {
        super(context, "update/friends", listView, true, true);
    }

    /**
     * This takes effect at the next run, both for the "g" parameter and for the file name.
     */
    public void setCurrentUpdateTypeItem(TopBarPopupItem currentUpdateTypeItem) {
        this.currentUpdateTypeItem = currentUpdateTypeItem;
    }

    @Override
    protected void onPreExecute() throws Exception {
        super.onPreExecute();
        Long actionTimeInMs = getActionTimeInMs(loadMode);
        if (actionTimeInMs != null) {
            addParam("t", actionTimeInMs);
        }
        if (currentUpdateTypeItem != null && currentUpdateTypeItem.getGroupId() != null) {
            // "g" narrows the updates to this group.
            addParam("g", currentUpdateTypeItem.getGroupId());
        }
    }

    @Override
    public String getFilename() {
        // Each group gets its own file, so the lists of different groups never overwrite each
        // other. For example, group id 12 gives "friends_updates_12".
        return currentUpdateTypeItem == null || currentUpdateTypeItem.getGroupId() == null ? FILENAME
                : FILENAME + "_" + currentUpdateTypeItem.getGroupId();
    }
}
