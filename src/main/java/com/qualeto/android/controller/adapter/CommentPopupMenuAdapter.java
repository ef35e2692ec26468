package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.commons.R;

import java.util.List;

/**
 * Comment menu: each item is a string resource id. With a screen name given, the items are
 * formatted with it, so the reply entry names the user replied to.
 */
public class CommentPopupMenuAdapter extends PopupMenuAdapter<Integer> {
	private String screenName;

	public CommentPopupMenuAdapter(Context context, List<Integer> menuResIds, String screenName) {
		super(context, menuResIds, R.layout.menu_list_item);
		this.screenName = screenName;
	}

	@Override
	protected String displayText(int position) {
		// Formatting ignores extra arguments, so items without a placeholder show unchanged when a
		// screen name is given.
		return screenName == null ? getContext().getString(getItem(position))
				: getContext().getString(getItem(position), screenName);
	}
}
