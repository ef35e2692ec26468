/*
 * Popup menu whose body is a single full-width ListView at the bottom of the window. initPopupMenu
 * builds the list from createAdapter and getItemClickListener, and applies night colours only when
 * themeMode is NIGHT.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.ListView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.ThemeMode;

public abstract class ListPopupMenu<T> extends BasePopupMenu<T> {
	protected PopupMenuAdapter<T> adapter;

	public ListPopupMenu(Context context,ThemeMode themeMode) {
		super(context,themeMode,R.style.PopupMenuNightMode,R.style.PopupMenu);
	}

	@Override
	protected void initPopupMenu() {
		setContentView(R.layout.dialog_menu_list);
		getWindow().getAttributes().gravity = Gravity.BOTTOM;
		ListView listview = (ListView) findViewById(R.id.menu_list);
		adapter = createAdapter(getContext());
		// Any theme other than NIGHT leaves the list with the layout's own divider and background
		// and does not pass the theme to the adapter.
		if (themeMode == ThemeMode.NIGHT) {
			adapter.setThemeMode(themeMode);
			Resources res = getContext().getResources();
			listview.setDivider(new ColorDrawable(res.getColor(R.color.dialog_line_night)));
			listview.setDividerHeight(1);
			listview.setBackgroundColor(res.getColor(R.color.color_15));
		}
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(getItemClickListener());
		listview.getLayoutParams().width = getContext().getResources()
				.getDisplayMetrics().widthPixels;
		 
	}
	
	/**
	 * Returns null until initPopupMenu has created the adapter.
	 */
	public PopupMenuAdapter<T> getAdapter(){
		return adapter;
	}
}
