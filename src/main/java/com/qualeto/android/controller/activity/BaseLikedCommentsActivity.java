/*
 * Shows a user's updates of type LIKED_COMMENTS in the shared user-updates layout through an
 * UpdateEntriesAdapter, and opens a user's page when a user view is tapped.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.helper.ImageLoader;

/**
 * A user's comments that others liked, one row per like, newest first; subclasses supply the top
 * bar and the comment menu.
 */
public abstract class BaseLikedCommentsActivity extends BaseUserUpdatesActivity {

	@Inject
	protected ImageLoader imageLoader;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		onLaunch(savedInstanceState, R.layout.activity_user_updates);
	}

	@Override
	protected BaseUpdateEntriesAdapter createUpdateEntriesAdapter() {
		return new UpdateEntriesAdapter(this, imageLoader);
	}

	@Override
	public void clickOnUser(View v) {
		// The tapped view's tag carries the screen name.
		BaseUserActivity.startFrom(this, (String) v.getTag());
	}

	public static void startFrom(Context context, String screenName) {
		// Only this update type sets the screen apart from the liked-items one, which uses the
		// same layout, adapter and click handling.
		startFrom(context, screenName, UserUpdateType.LIKED_COMMENTS);
	}
}
