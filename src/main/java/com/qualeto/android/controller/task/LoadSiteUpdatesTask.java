package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.view.XListView;

/**
 * Loads the updates of everybody on the site, newest first, cached to its own file.
 */
public class LoadSiteUpdatesTask extends AbstractLoadUpdatesTask {
    private static final String FILENAME = "site_updates";

    public LoadSiteUpdatesTask(Context context, XListView listView) {
        super(context, "update/site", listView, true, true);
    }

    @Override
    protected void onPreExecute() throws Exception {
        super.onPreExecute();
        // "t" is sent only when this load mode has a time. Without it the newest updates come
        // back.
        Long actionTimeInMs = getActionTimeInMs(loadMode);
        if (actionTimeInMs != null) {
            addParam("t", actionTimeInMs);
        }
    }

    @Override
    public String getFilename() {
        // The site list has a single variant, so one file holds it.
        return FILENAME;
    }
}
