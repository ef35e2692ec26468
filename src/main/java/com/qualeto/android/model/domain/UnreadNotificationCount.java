package com.qualeto.android.model.domain;

/**
 * Unread counts shared by every screen of the app: new followers and private messages.
 */
public class UnreadNotificationCount {
	/**
	 * Plain fields with no checks: whatever a setter gets, including a negative number, is kept.
	 */
	private int numFollowNotification;
	private int numMsg;

	public int getNumFollowNotification() {
		return numFollowNotification;
	}

	public void setNumFollowNotification(int numFollowNotification) {
		this.numFollowNotification = numFollowNotification;
	}

	public int getNumMsg() {
		return numMsg;
	}

	public void setNumMsg(int numMsg) {
		this.numMsg = numMsg;
	}
}
