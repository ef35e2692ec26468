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
 * A user's comments that others liked, under a title naming the user; a tapped comment opens the
 * comment menu.
 */
public class LikedCommentsActivity extends BaseLikedCommentsActivity {

	@Inject
	private TopBar topBar;

	private BaseCommentHandler commentHandler;

	@Override
	protected void initTopBar() {
		// The login user's own list gets a fixed title; another user's title names that user.
		if (isLoginUser()) {
			topBar.setTitle(R.string.my_liked_comments);
		} else {
			topBar.setTitle(getString(R.string.user_liked_comments, screenName));
		}
	}

	public void clickOnComment(View view) {
		// Made on first use, like the user page's handler.
		if (commentHandler == null) {
			// Built on the first tap, from the adapter and load task the base screen set up, and
			// reused for every later tap.
			commentHandler = new CommentHandler(this, userService, loadLoginUserDetailInfo,
					new ChangeCommentUpdatesCallback(fileHelper, (UpdateEntriesAdapter) updateEntriesAdapter, loadUserUpdatesTask.getFilename()));
		}
		commentHandler.clickOnComment(view, imageLoader.themeMode());
	}
}
