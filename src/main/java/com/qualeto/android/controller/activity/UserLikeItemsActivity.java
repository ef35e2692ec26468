/*
 * The title names either the login user's own likes or another user's by screen name. Comment
 * clicks go to a CommentHandler that is built on the first click and reused.
 */
package com.qualeto.android.controller.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.view.TopBar;

/**
 * The items a user liked, under a title naming the user.
 */
public class UserLikeItemsActivity extends BaseUserLikeItemsActivity {

	@Inject
	private TopBar topBar;

	/**
	 * Null until the first comment click.
	 */
	private BaseCommentHandler commentHandler;

	@Override
	protected void initTopBar() {
		if (isLoginUser()) {
			topBar.setTitle(R.string.my_like_items);
		} else {
			topBar.setTitle(getString(R.string.user_like_items, screenName));
		}
	}

	public void clickOnComment(View view) {
		// Made on first use, like the user page's handler.
		if (commentHandler == null) {
			// The callback gets the loaded updates' file name, so a changed comment is written to
			// both the list adapter and that file.
			commentHandler = new CommentHandler(this, userService, loadLoginUserDetailInfo,
					new ChangeCommentUpdatesCallback(fileHelper, (UpdateEntriesAdapter) updateEntriesAdapter, loadUserUpdatesTask.getFilename()));
		}
		commentHandler.clickOnComment(view, imageLoader.themeMode());
	}
}
