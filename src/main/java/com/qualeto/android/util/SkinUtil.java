/*
 * Switches views between day and night looks: each helper picks the day or night resource from a
 * ThemeMode and applies it to a view. The current mode of a root view is remembered in a view tag
 * under R.id.skin_tag. shouldUpdateSkin reads that tag and setTagOnView writes it, and
 * coverTranslucentEffect uses both so the night overlay on the window's decor view is added or
 * removed once per change.
 */
package com.qualeto.android.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;

public class SkinUtil {

	/**
	 * A missing tag counts as day: asking for DAY on an untagged view returns false, while NIGHT
	 * on an untagged view returns true. Otherwise it is true only when the tag differs from
	 * toSkin; for example, tag NIGHT with toSkin DAY gives true.
	 */
	public static boolean shouldUpdateSkin(View root, ThemeMode toSkin) {
		Object currentSkin = root.getTag(R.id.skin_tag);
		return ((toSkin != ThemeMode.DAY || currentSkin != null) && toSkin != currentSkin);
	}

	public static void setTagOnView(View root, ThemeMode themeMode) {
		root.setTag(R.id.skin_tag, themeMode);
	}

	public static void coverTranslucentEffect(Activity activity, ThemeMode toSkin) {
		ViewGroup decorView = getDecorView(activity.getWindow());
		if (shouldUpdateSkin(decorView, toSkin)) {
			if (toSkin == ThemeMode.NIGHT) {
				View translucentView = new View(activity);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				translucentView.setLayoutParams(layoutParams);
				translucentView.setId(R.id.translucent_view);
				// Black at alpha 125 of 255, so roughly half of the content shows through.
				translucentView.setBackgroundColor(Color.argb(125, 0, 0, 0));
				decorView.addView(translucentView);
			} else {
				View translucentView = decorView.findViewById(R.id.translucent_view);
				decorView.removeView(translucentView);
			}
			// The tag is written after the change, so a repeat call with the same mode does
			// nothing and no second overlay is stacked.
			setTagOnView(decorView, toSkin);
		}
	}

	public static ViewGroup getDecorView(Window window) {
		return (ViewGroup) window.getDecorView();
	}

	/**
	 * setBackgroundResource can replace the padding with the new drawable's own padding, so the
	 * four values are saved first and restored afterwards.
	 */
	public static void updateViewBackgroundResource(View view, int bgRes) {
		int paddingLeft = view.getPaddingLeft();
		int paddingTop = view.getPaddingTop();
		int paddingRight = view.getPaddingRight();
		int paddingBottom = view.getPaddingBottom();

		view.setBackgroundResource(bgRes);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	public static void updateViewBackgroundResource(View view, int dayModeBgRes, int nightModeBgRes, ThemeMode themeMode) {
		int bgRes = (themeMode.isDayMode()) ? dayModeBgRes : nightModeBgRes;
		updateViewBackgroundResource(view, bgRes);
	}

	public static void updateImageResource(ImageView imageView, int dayModeBgRes, int nightModeBgRes, ThemeMode themeMode) {
		int imageRes = (themeMode.isDayMode()) ? dayModeBgRes : nightModeBgRes;
		imageView.setImageResource(imageRes);
	}

	public static void updateTextColor(TextView textView, int color) {
		textView.setTextColor(textView.getResources().getColor(color));
	}

	public static void updateTextColor(TextView textView, int dayModeColor, int nightModeColor, ThemeMode themeMode) {
		int color = (themeMode.isDayMode()) ? dayModeColor : nightModeColor;
		updateTextColor(textView, color);
	}

	public static void updateHintTextColor(TextView textView, int color) {
		textView.setHintTextColor(textView.getResources().getColor(color));
	}

	public static void updateHintTextColor(TextView textView, int dayModeColor, int nightModeColor, ThemeMode themeMode) {
		int color = (themeMode.isDayMode()) ? dayModeColor : nightModeColor;
		updateHintTextColor(textView, color);
	}

	/**
	 * Unlike updateViewBackgroundResource, this passes the chosen value straight to
	 * setBackgroundResource and does not restore padding.
	 */
	public static void updateViewBackgroundColor(View view, int dayModeColor, int nightModeColor, ThemeMode themeMode) {
		int color = (themeMode.isDayMode()) ? dayModeColor : nightModeColor;
		view.setBackgroundResource(color);
	}
	
	public static void updateCompoundDrawablesWithIntrinsicBounds(TextView textView, int dayModeLeft, int nightModeLeft,
			int dayModeTop, int nightModeTop, int dayModeRight, int nightModeRight, int dayModeBottom, int nightModeBottom,
			ThemeMode themeMode) {
		if (themeMode.isDayMode()) {
			textView.setCompoundDrawablesWithIntrinsicBounds(dayModeLeft, dayModeTop, dayModeRight, dayModeBottom);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(nightModeLeft, nightModeTop, nightModeRight, nightModeBottom);
		}
	}
}
