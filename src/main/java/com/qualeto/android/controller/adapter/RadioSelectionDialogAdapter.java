/*
 * Shows a string array as single-choice radio rows, checking the row at initPosition and using
 * night colours when the theme is NIGHT.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;

public class RadioSelectionDialogAdapter<T> extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	/**
	 * Defaults to 0, so the first row is checked until setInitPosition is called.
	 */
	private int initPosition;
	private ThemeMode themeMode;

	public RadioSelectionDialogAdapter(Context context, String[] list) {
		super(context, 0, list);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// The layout's root must be a RadioButton, since the row is cast to one below.
			view = inflater.inflate(R.layout.radio_selection_item, parent, false);
		}
		RadioButton rb = (RadioButton) view;
		rb.setText(getItem(position));
		if (themeMode == ThemeMode.NIGHT) {
			rb.setBackgroundColor(rb.getResources().getColor(R.color.color_15));
			rb.setTextColor(rb.getResources().getColor(R.color.color_12));
		}
		// Set on every bind so a recycled row drops a check it had at another position.
		rb.setChecked(position == initPosition);
		return view;
	}

	public void setThemeMode(ThemeMode themeMode) {
		this.themeMode = themeMode;
	}

	/**
	 * Redraws so the check moves to the new row.
	 */
	public void setInitPosition(int position) {
		this.initPosition = position;
		notifyDataSetChanged();
	}

}
