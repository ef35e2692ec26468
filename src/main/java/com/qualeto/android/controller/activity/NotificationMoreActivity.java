package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.adapter.NotificationMoreListAdapter;
import com.qualeto.android.controller.task.LoadNotificationsTask;
import com.qualeto.android.view.TopBar;

/**
 * The login user's notification history: each row opens the user, and the article it is about.
 */
public class NotificationMoreActivity extends BaseNotificationMoreActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		// The title is fixed; loading and rows are left to the base screen.
		topBar.setTitle(R.string.notification_history);
	}

	@Override
	protected LoadNotificationsTask createLoadTask(NotificationMoreListAdapter adapter) {
		// A task for this screen that fills the given adapter.
		return new LoadNotificationsTask(this, adapter);
	}
}
