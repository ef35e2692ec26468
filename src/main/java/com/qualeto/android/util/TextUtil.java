/*
 * Fills TextViews with styled text: comment bodies with colored @mentions and an optional colored
 * author name, labelled account fields colored by ThemeMode, like counts with liked or unliked
 * backgrounds, and dialog text with a leading reply prefix removed. Styling is done by building
 * small font-tag HTML strings and appending the parsed results to the view.
 */
package com.qualeto.android.util;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

	public static final String REPLIED_USER_NAME = "^@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+)([:：]\\s*)";

	public static final Pattern AT_SCREEN_NAME_PATTERN = Pattern.compile("@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]{2,14})");

	public static void setCommentContent(final TextView contentView, final String text, final String nameHtml) {
		final String trimmedText = text.trim();
		contentView.setText("");
		if (nameHtml != null) {
			contentView.append(Html.fromHtml(String.format("<font color=\"#3c6b90\">%1$s</font>", nameHtml)));
			contentView.append(" : ");
		}
		if (trimmedText.length() > 0) {
			int start = 0;
			Matcher matcher = AT_SCREEN_NAME_PATTERN.matcher(trimmedText);
			// Text between matches is appended as plain text and each mention as colored HTML; for
			// example, "hi @ann ok" gives "hi ", then a colored "@ann", then " ok".
			while (matcher.find()) {
				contentView.append(trimmedText.substring(start, matcher.start()));
				contentView.append(Html.fromHtml(String.format("<font color=\"#3c6b90\">%1$s</font>", "@" + matcher.group(1))));
				start = matcher.end();
			}
			contentView.append(trimmedText.substring(start));
		}
	}

	public static void setAccountInfo(TextView contentView, String text, String prefix, boolean canClick, ThemeMode themeMode) {
		contentView.setText("");
		int color2 = contentView.getResources().getColor(R.color.color_2);
		int color4 = contentView.getResources().getColor(R.color.color_4);
		int color = themeMode == ThemeMode.DAY ? color2 : color4;
		// Drops the alpha byte and prints six hex digits for the font tag; for example, 0xFF3C6B90
		// becomes "3c6b90".
		String colorHex = String.format("%06x", 0xFFFFFF & color);
		contentView.append(Html.fromHtml(String.format("<font color=\"#" + colorHex + "\">%1$s</font>", prefix + "：")));
		if (text.trim().length() > 0) {
			int color5 = contentView.getResources().getColor(R.color.color_5);
			int clickableColor = themeMode == ThemeMode.DAY ? color5 : color4;
			String clickableColorHex = String.format("%06x", 0xFFFFFF & clickableColor);
			// The value is HTML-escaped, so any markup in it shows as text; canClick only picks
			// the color.
			contentView.append(Html.fromHtml(String.format(canClick ? "<font color=\"#" + clickableColorHex + "\">%1$s</font>" : "<font color=\"#" + colorHex + "\">%1$s</font>", TextUtils.htmlEncode(text))));
		}
	}

	public static void setNum(TextView view, long num, Boolean likedByLoginUser, ThemeMode themeMode) {
		if (num > 0) {
			view.setVisibility(View.VISIBLE);
			view.setText(String.valueOf(num));

			if (likedByLoginUser != null) {
				if (themeMode == ThemeMode.DAY) {
					view.setBackgroundResource(likedByLoginUser ? R.drawable.ic_liked : R.drawable.ic_unliked);
				} else {
					view.setBackgroundResource(likedByLoginUser ? R.drawable.ic_liked : R.drawable.ic_unliked_night);
				}
			}
		} else {
			// Zero or negative counts hide the view, and the background is changed only when
			// likedByLoginUser is non-null.
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the view visible and shows empty text for counts of zero or less; the liked drawable
	 * is the same in both modes.
	 */
	public static void setNum(TextView view, long num, Boolean likedByLoginUser, ThemeMode themeMode, int icLikeBroadcastDay,
			int icLikeBroadcastDaySelected, int icLikeBroadcast) {
		if (likedByLoginUser != null) {
			if (themeMode == ThemeMode.DAY) {
				view.setBackgroundResource(likedByLoginUser ? icLikeBroadcastDaySelected : icLikeBroadcastDay);
			} else {
				view.setBackgroundResource(likedByLoginUser ? icLikeBroadcastDaySelected : icLikeBroadcast);
			}
		}
		if (num > 0) {
			view.setText(String.valueOf(num));
		} else {
			view.setText("");
		}
	}

	public static void setDialogCommentContent(TextView dialogItem, String text) {
		dialogItem.setText(text.replaceFirst(REPLIED_USER_NAME, ""));
	}
}
