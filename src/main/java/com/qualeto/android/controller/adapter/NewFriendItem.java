/*
 * Binds one user entry onto a row's views and restyles those views for day or night mode. The
 * entry is an avatar, a name, an optional description line and a follow button. The four-argument
 * display does the shared work. The other overloads run it first and then replace the name text,
 * set the follow button's visibility, or rebuild the description with counts and a heart icon.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;

public class NewFriendItem extends SkinViewHolder {
	private ImageView avatar;
	private TextView screenName;
	private LinearLayout container;

	protected TextView description;
	private ImageButton follow;

	public NewFriendItem(View convertView) {
		super(convertView);
		avatar = (ImageView) convertView.findViewById(R.id.avatar);
		screenName = (TextView) convertView.findViewById(R.id.screen_name);
		description = (TextView) convertView.findViewById(R.id.description);
		follow = (ImageButton) convertView.findViewById(R.id.follow);
		container = (LinearLayout) convertView.findViewById(R.id.container);
	}

	/**
	 * Tags the avatar and container with the screen name, and the follow button with the user
	 * plus, under user_info_tag, the isFollowing flag, so click handlers can read them back. A
	 * null description hides that line. This method leaves the follow button's visibility as it
	 * was; only the isSelf overloads set it.
	 */
	public void display(ImageLoader imageLoader, MobileUser user, boolean isFollowing, String discription) {
		String screenname = user.getScreenName();
		avatar.setTag(screenname);
		screenName.setText(screenname);
		container.setTag(screenname);
		imageLoader.displayRoundAvatarByName(user.getImageName(), avatar);

		if (discription != null) {
			description.setVisibility(View.VISIBLE);
			this.description.setText(discription);
		} else {
			description.setVisibility(View.GONE);
		}

		// When already following, day and night use different cancel icons; when not following,
		// both modes use btn_follow.
		if (imageLoader.isDayMode())
			follow.setImageResource(isFollowing ? R.drawable.btn_follow_cancel : R.drawable.btn_follow);
		else
			follow.setImageResource(isFollowing ? R.drawable.btn_follow_cancel_night : R.drawable.btn_follow);
		follow.setTag(user);
		follow.setTag(R.id.user_info_tag, isFollowing);
	}

	/**
	 * Shows contractName in place of the screen name; the tags set by the base display still carry
	 * the real screen name.
	 */
	public void display(ImageLoader imageLoader, MobileUser user, boolean isFollowing, String discription,
			String contractName) {
		display(imageLoader, user, isFollowing, discription);
		screenName.setText(contractName);
	}

	public void display(ImageLoader imageLoader, MobileUser user, boolean isFollowing, String discription,
			boolean isSelf) {
		display(imageLoader, user, isFollowing, discription);
		follow.setVisibility(isSelf ? View.GONE : View.VISIBLE);
	}

	/**
	 * Builds the description as the user_list_item_description format filled with the followings
	 * and fans counts, in that order. A heart image follows, then the count of comment likes by
	 * others. For example, counts 12, 30 and 5 give the formatted text, a heart, then 5.
	 */
	public void display(final Context context, final ImageLoader imageLoader, MobileUser user,
			MobileUserDetail mobileUserDetail, boolean isFollowing, boolean isSelf) {
		description.setText("");
		display(
				imageLoader,
				user,
				isFollowing,
				String.format(context.getString(R.string.user_list_item_description),
						mobileUserDetail.getNumFollowings(), mobileUserDetail.getNumFans()));
		// The ImageGetter ignores the empty img source and returns the heart for the current
		// theme. setBounds gives it its intrinsic size, since a drawable with empty bounds would
		// show nothing.
		description.append(Html.fromHtml("<img/>", new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable d = (imageLoader.themeMode() == ThemeMode.NIGHT) ? context.getResources().getDrawable(
						R.drawable.heart_night) : context.getResources().getDrawable(R.drawable.heart);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		}, null));
		description.append(String.valueOf(mobileUserDetail
				.getNumCommentLikesByOthers()));
		follow.setVisibility(isSelf ? View.GONE : View.VISIBLE);
	}

	@Override
	public void updateResources(ThemeMode themeMode) {
		SkinUtil.updateViewBackgroundResource(container, R.drawable.round_corner_item_single_bg,
				R.drawable.round_corner_item_single_bg_night, themeMode);
		SkinUtil.updateTextColor(screenName, R.color.comment_screen_name, R.color.color_4, themeMode);
		SkinUtil.updateTextColor(description, R.color.user_description, R.color.color_9, themeMode);
	}
}
