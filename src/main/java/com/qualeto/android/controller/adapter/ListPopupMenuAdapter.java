package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.commons.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Popup menu entries read from a string array; each row shows the string and is tagged with it.
 * The list is a copy, so entries can be removed before the menu shows.
 */
public class ListPopupMenuAdapter extends PopupMenuAdapter<String> {

	/**
	 * arrayResId must name a string array resource; an empty array gives a menu with no rows.
	 */
	public ListPopupMenuAdapter(Context context, int arrayResId) {
		super(context, new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(
				arrayResId))), R.layout.menu_list_item);
	}

	@Override
	protected String displayText(int position) {
		return getItem(position);
	}
}
