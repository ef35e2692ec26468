package com.qualeto.android.model.domain;

/**
 * Adds this app's notification and discussion group counts to the shared unread counts.
 */
public class AppUnreadNotificationCount extends UnreadNotificationCount {
	/**
	 * Both counts are 0 until set.
	 */
	private int notificationCount;
	private int discussGroupNotificationCount;

	public int getNotificationCount() {
		return notificationCount;
	}

	public void setNotificationCount(int notificationCount) {
		this.notificationCount = notificationCount;
	}

	public int getDiscussGroupNotificationCount() {
		return discussGroupNotificationCount;
	}

	public void setDiscussGroupNotificationCount(int discussGroupNotificationCount) {
		this.discussGroupNotificationCount = discussGroupNotificationCount;
	}

	/**
	 * The total shown on the notification channel: notifications, discussion group
	 * notifications and private messages. New followers are counted apart.
	 */
	public int getUnreadNotificationCount() {
		// For example, 2 notifications, 1 group notification and 3 messages give 6.
		return notificationCount + discussGroupNotificationCount + getNumMsg();
	}
}
