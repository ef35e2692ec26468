package com.qualeto.android.controller.activity;

import android.app.Activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.view.BaseUserListViewHeader;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.UserListViewHeader;

/**
 * A user's page: the header with the counts and the follow or settings button, then the user's
 * updates.
 */
public class UserActivity extends BaseUserActivity {

	@Inject
	private TopBar topBar;

	@Inject
	private ActivityService activityService;

	@Inject
	private ApplicationInfoService applicationInfoService;

	@Override
	protected BaseUserListViewHeader createHeaderView() {
		// The header gets the theme mode current when it is created.
		return new UserListViewHeader(this, imageLoader.themeMode());
	}

	/**
	 * Comment changes made from this page (a deleted comment, a like) are kept in this page's list
	 * and its file.
	 */
	@Override
	protected BaseCommentHandler getCommentHandler() {
		// The cast holds because createUpdateEntriesAdapter below returns an UpdateEntriesAdapter;
		// the callback writes changes to the file named by loadUserUpdatesTask.
		return new CommentHandler(this, userService, loadLoginUserDetailInfo,
				new ChangeCommentUpdatesCallback(fileHelper, (UpdateEntriesAdapter) updateEntriesAdapter, loadUserUpdatesTask.getFilename()));
	}

	/**
	 * Shows the new-follower badge again and lets the main screen, if it is there, refresh its
	 * counts.
	 */
	@Override
	protected void updateNotificationCount() {
		updateNewFollowNotificationCount();
		// The main activity may be absent; null fails instanceof, so then nothing is notified.
		Activity mainActivity = activityService.getMainActivity();
		if (mainActivity instanceof DataChangeListener) {
			((DataChangeListener) mainActivity).onDataChanged();
		}
	}

	@Override
	protected BaseUpdateEntriesAdapter createUpdateEntriesAdapter() {
		UpdateEntriesAdapter adapter = new UpdateEntriesAdapter(this, imageLoader);
		// Bundle.getBoolean gives false for a missing key, so time and source show unless the
		// app's meta-data sets these flags.
		adapter.setHideDisplayTime(applicationInfoService.getMetaData().getBoolean("QUALETO_HIDE_DISPLAY_TIME"));
		adapter.setHideSourceSite(applicationInfoService.getMetaData().getBoolean("QUALETO_HIDE_SOURCE_SITE"));
		return adapter;
	}

	@Override
	protected void initTopBar() {
		// The own page gets a fixed title; another user's page names that user.
		if (isLoginUser()) {
			topBar.setTitle(R.string.my_page);
		} else {
			topBar.setTitle(getString(R.string.user_page, screenName));
		}
	}
}
