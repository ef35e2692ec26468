package com.qualeto.android.controller.fragment;

/**
 * A fragment of the main screen that shows unread notification counts. It may be called while not
 * attached to an activity, and then does nothing.
 */
public interface NotificationUpdateCallback {
	/**
	 * Called when the unread counts may have changed; implementations read the counts themselves.
	 */
	void updateNotificationCount();
}
