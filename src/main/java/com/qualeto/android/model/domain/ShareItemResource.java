package com.qualeto.android.model.domain;

/**
 * The icon and title resources of one share target.
 */
public class ShareItemResource {
	private int iconResId;
	private int titleResId;

	/**
	 * Both are Android resource ids, resolved by the caller against the app's resources.
	 */
	public ShareItemResource(int iconResId, int titleResId) {
		this.iconResId = iconResId;
		this.titleResId = titleResId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getTitleResId() {
		return titleResId;
	}
}
