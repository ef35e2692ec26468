package com.qualeto.android.model.domain;

import com.qualeto.android.SITE.app_ewvREMV.R;

/**
 * Lists of one user's updates. The path is relative to the mobile API root, and the URI string
 * resource opens the screen that shows the list.
 */
public enum UserUpdateType {
	UPDATE("user/updates", R.string.uri_user_component),
	LIKE_ITEMS("user/like/items", R.string.uri_user_like_items_component),
	LIKED_COMMENTS("user/liked/comments", R.string.uri_liked_comments_component);

	private String path;
	/**
	 * Holds a string resource id, not the URI text; callers must resolve it through the app's
	 * resources.
	 */
	private int uri;

	UserUpdateType(String path, int uri) {
		this.path = path;
		this.uri = uri;
	}

	public String getPath() {
		return path;
	}

	public int getUri() {
		return uri;
	}
}
