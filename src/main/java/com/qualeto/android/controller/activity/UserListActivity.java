package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.view.TopBar;

/**
 * The users who liked an item or a comment, titled by which of the two it is.
 */
public class UserListActivity extends BaseUserListActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		// Every type other than ITEM_ID gets the comment-likers title.
		topBar.setTitle(userListIdType == UserListIdType.ITEM_ID ? R.string.item_like_users
				: R.string.comment_like_users);
	}
}
