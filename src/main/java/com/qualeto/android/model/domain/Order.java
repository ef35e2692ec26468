package com.qualeto.android.model.domain;

import com.qualeto.android.SITE.app_ewvREMV.R;

/**
 * Sort orders of a comment list, each with the icon of the sort button.
 */
public enum Order {
	/**
	 * Newest comments first; the sort button shows the time icon.
	 */
	TIME_DESC(R.drawable.ic_sort_by_time),
	/**
	 * Most popular comments first.
	 */
	HOT_DESC(R.drawable.ic_sort_by_hot);

	private int imageResId;

	Order(int imageResId) {
		this.imageResId = imageResId;
	}

	public int getImageResId() {
		return imageResId;
	}
}
