/*
 * The two listings of a user's discussion threads, each pairing a relative API path with a string
 * resource id for its title. Both are exposed through url() and titleResId().
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.SITE.app_ewvREMV.R;

public enum ThreadType {

    MY_THREAD("discuss/user/threads", R.string.my_published_discussion_threads),
    REPLIED_THREAD("discuss/user/replied-threads", R.string.my_replied_discussion_threads);

    private String url;
    private int titleResId;

    ThreadType(String url, int titleResId) {
        this.url = url;
        this.titleResId = titleResId;
    }

    public String url() {
        return url;
    }

    public int titleResId() {
        return titleResId;
    }

}
