package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.BaseSendFeedbackTask;
import com.qualeto.android.controller.task.SendFeedbackTask;
import com.qualeto.android.view.TopBar;

/**
 * The chat with one user, titled with the user's screen name; messages to the customer-service
 * account also go out as feedback with this app's ids.
 */
public class MessageDetailActivity extends BaseMessageDetailActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		// The chat is titled with the other user's screen name only.
		topBar.setTitle(screenName);
	}

	@Override
	protected BaseSendFeedbackTask getSendFeedbackTask() {
		// A new task is made on each call, bound to this screen.
		return new SendFeedbackTask(this);
	}
}
