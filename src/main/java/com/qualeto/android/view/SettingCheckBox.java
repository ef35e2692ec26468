/*
 * Provides a settings row that pairs a title with a checkbox inflated from a layout, for use from
 * code or from XML with a title attribute. It forwards the checked state, the change listener and
 * the tag to the inner checkbox, and restyles both views for day or night in updateSkins.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.ThemeMode;

public class SettingCheckBox extends LinearLayout implements ThemeChanger {
	private CheckBox checkBox;
	private TextView settingTitle;
	
	public SettingCheckBox(Context context) {
		super(context);
		initViews(context);
	}

	public SettingCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		
		// The typed array is recycled below once the title has been read.
		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SettingCheckBox);
		// Without the title attribute the title keeps the layout's text.
		String title = a.getString(R.styleable.SettingCheckBox_title);
		if(title != null) {
		    setTitle(title);
		}
		a.recycle();
	}
	
	private void initViews(Context context) {		
		// The row spans the full width, and its height comes from the round_corner_item_height
		// dimension.
		LayoutParams rlp = new LayoutParams(
				LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.round_corner_item_height));
		addView(LayoutInflater.from(context).inflate(R.layout.setting_check_box, null), rlp);
		settingTitle = (TextView) findViewById(R.id.setting_title);
		checkBox = (CheckBox) findViewById(R.id.setting_check_box);
	}

	@Override
	public void updateSkins(ThemeMode themeMode) {
		// Any mode other than DAY gets the night drawable and color.
		if (themeMode == ThemeMode.DAY) {
			checkBox.setButtonDrawable(R.drawable.setting_checkbox);
			settingTitle.setTextColor(getResources().getColor(R.color.color_14));
		} else {
			checkBox.setButtonDrawable(R.drawable.setting_checkbox_night);
			settingTitle.setTextColor(getResources().getColor(R.color.color_4));
		}
	}
	
	public void setOnCheckedChangeListener(
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}

	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}
	
	public void setTitle(String title) {
		settingTitle.setText(title);
	}
	
	/**
	 * The tag lives on the inner checkbox, so a change listener can read it from the
	 * CompoundButton it receives. Only the one-argument tag is redirected.
	 */
	@Override
	public void setTag(Object tag) {
		checkBox.setTag(tag);
	}


	@Override
	public Object getTag() {
		return checkBox.getTag();
	}
}
