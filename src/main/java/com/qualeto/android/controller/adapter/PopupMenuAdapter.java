/*
 * Base for popup menu lists. Subclasses supply each row's label, while this class inflates the
 * row, tags its text view with the item, applies night styling and refuses duplicate adds.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;

import java.util.List;

/**
 * 弹出列表适配器抽象类
 */
public abstract class PopupMenuAdapter<T> extends ArrayAdapter<T> {
	private LayoutInflater mInflater;
	private ThemeMode themeMode;
	private int layoutResId;

	public PopupMenuAdapter(Context context, List<T> objects, int layoutResId) {
		super(context, 0, objects);
		this.mInflater = LayoutInflater.from(context);
		this.layoutResId = layoutResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on each call, so night colours set on one row never linger after
		// the mode returns to day.
		convertView = mInflater.inflate(layoutResId, null);
		TextView text = (TextView) convertView.findViewById(R.id.menu_item_name);
		text.setText(displayText(position));
		text.setTag(getItem(position));

		// Only NIGHT changes the look; a null or DAY mode keeps the layout's own style.
		// setThemeMode does not redraw, so a change shows on the next getView.
		if (themeMode == ThemeMode.NIGHT) {
			Resources r = text.getResources();
			text.setBackgroundDrawable(r.getDrawable(R.drawable.common_list_item_night));
			text.setTextColor(r.getColor(R.color.color_12));
		}
		return convertView;
	}

	/**
	 * Skips items already present by equals, so adding "a" twice keeps one entry. Only this add
	 * path checks for duplicates.
	 */
	@Override
	public void add(T t) {
		if (getPosition(t) == -1) {
			super.add(t);
		}
	}

	public void setThemeMode(ThemeMode themeMode) {
		this.themeMode = themeMode;
	}

	protected abstract String displayText(int position);
}
