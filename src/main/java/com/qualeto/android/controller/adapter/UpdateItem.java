/*
 * Holds the views of one update-feed row and binds the parts every update type shares: the acting
 * user's avatar and name, the action time and a type description. display fills these and then
 * hands the same arguments to displaySpecific, where subclasses bind their own content.
 * updateResources swaps day and night backgrounds and text colors when SkinViewHolder decides a
 * restyle is due. The type description comes from setTypeDescId, which must be called before
 * display.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUser;

public abstract class UpdateItem extends SkinViewHolder {

	private LinearLayout layoutItem;
	private ImageView avatar;
	private ImageView avatarBorder;
	private FrameLayout avatarLayout;
	private TextView screenName;
	private TextView updateTypeDesc;
	private TextView actionTime;
	/**
	 * String resource id shown as the update type; it stays 0 until setTypeDescId is called.
	 */
	private int typeDescId;
	
	public UpdateItem(View view) {
		super(view);
		layoutItem = (LinearLayout) view.findViewById(R.id.layout_item);
		avatar = (ImageView) view.findViewById(R.id.avatar);
		avatarBorder = (ImageView) view.findViewById(R.id.avatar_round_border);
		avatarLayout = (FrameLayout) view.findViewById(R.id.avatar_layout);
		screenName = (TextView) view.findViewById(R.id.screen_name);
		updateTypeDesc = (TextView) view.findViewById(R.id.update_type_desc);
		actionTime = (TextView) view.findViewById(R.id.action_time);
	}

	public void setTypeDescId(int typeDescId) {
		this.typeDescId = typeDescId;
	}

	public void display(int position, MobileUpdateEntry updateEntry, ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy, boolean hideSourceSite, boolean hideDisplayTime) {
		MobileUser actionUser = updateEntry.getActionUser();
		String screenname = actionUser.getScreenName();
		// Both the avatar frame and the name carry the raw screen name, possibly null, as tag;
		// only the shown text falls back to the anonymous label.
		avatarLayout.setTag(screenname);
		screenName.setTag(screenname);
		screenName.setText(screenname == null ? screenName.getResources().getString(R.string.anonymous_user) : screenname);
		actionTime.setText(Utils.calcDisplayTime(updateEntry.getActionTime()));
		updateTypeDesc.setText(typeDescId);
		imageLoader.displayAvatar(actionUser.getImageName(), avatar);
		
		// Runs after the common fields are bound, with every argument passed through unchanged.
		displaySpecific(position, updateEntry, imageLoader, imageDisplayPolicy, hideSourceSite, hideDisplayTime);
	}
	
	protected abstract void displaySpecific(int position, MobileUpdateEntry updateEntry, ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy, boolean hideSourceSite, boolean hideDisplayTime);

	@Override
	public void updateResources(ThemeMode themeMode) {
		// Each pair lists the day resource first and the _night one second, and themeMode picks
		// between them.
		SkinUtil.updateViewBackgroundResource(layoutItem, R.drawable.round_corner_item_single_bg_normal, R.drawable.round_corner_item_single_bg_normal_night, themeMode);
		SkinUtil.updateViewBackgroundResource(avatarBorder, R.drawable.avatar_round_border, R.drawable.avatar_round_border_night, themeMode);
		SkinUtil.updateTextColor(screenName, R.color.color_14, R.color.color_9, themeMode);
		SkinUtil.updateTextColor(updateTypeDesc, R.color.color_14, R.color.color_9, themeMode);
		SkinUtil.updateTextColor(actionTime, R.color.color_14, R.color.color_9, themeMode);
	}
}
