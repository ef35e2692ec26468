/*
 * Differs from BaseUserListViewHeader only in how it loads the avatar, passing true as the third
 * argument to displayAvatar.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.widget.ImageView;

import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;

/**
 * User list header whose avatar is drawn big through ImageLoader.displayAvatar.
 */
public class UserListViewHeader extends BaseUserListViewHeader {

	public UserListViewHeader(Context context, ThemeMode themeMode) {
		super(context, themeMode);
	}

	@Override
	protected void displayAvatar(ImageLoader imageLoader, String imageName,
			ImageView avatarView) {
		imageLoader.displayAvatar(imageName, avatarView, true);
	}
}
