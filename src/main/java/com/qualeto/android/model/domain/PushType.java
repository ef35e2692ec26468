package com.qualeto.android.model.domain;

/**
 * Kinds of pushed messages. Each kind shows at most one status bar notification, under its own id,
 * so a newer push replaces the older one.
 */
public enum PushType {
	/**
	 * The ids must stay distinct, or one kind's notification would replace the other's.
	 */
	NEWS(1),
	NOTIFICATION(2);

	private int notificationId;

	PushType(int notificationId) {
		this.notificationId = notificationId;
	}

	public int notificationId() {
		return notificationId;
	}
}
