/*
 * Base for row holders that restyle their view per ThemeMode: updateSkins asks shouldUpdateSkin,
 * and only on yes lets the subclass swap resources and then records the applied mode on the view
 * under R.id.skin_tag.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.SkinUtil;

public abstract class SkinViewHolder {

	protected View convertView;

	public SkinViewHolder(View view) {
		this.convertView = view;
	}
	
	public void updateSkins(ThemeMode themeMode) {
		if (shouldUpdateSkin(themeMode)) {
			updateResources(themeMode);
			convertView.setTag(R.id.skin_tag, themeMode);
		}
	}
	
	protected abstract void updateResources(ThemeMode themeMode);
	
	protected boolean shouldUpdateSkin(ThemeMode themeMode) {
		return SkinUtil.shouldUpdateSkin(convertView, themeMode);
	}
}
