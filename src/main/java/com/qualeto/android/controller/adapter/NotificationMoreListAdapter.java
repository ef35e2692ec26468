/*
 * Lists notifications as rows that read: the acting user's name, a fixed connecting phrase chosen
 * by notification type, and, for article notifications, the article's metadata text. The name and
 * the article part are clickable spans carrying intents that open the user or article screen.
 * setNotifications replaces the backing list and redraws. getView recycles rows through a
 * NotificationItem holder kept in the view tag and restyles each row for the current theme.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.android.view.SectionClickableTextView.ColorSpan;
import com.qualeto.android.view.SectionClickableTextView.SectionClickableSpan;
import com.qualeto.model.domain.mobile.MobileArticleNotification;
import com.qualeto.model.domain.mobile.MobileNotification;

import java.util.ArrayList;
import java.util.List;

public class NotificationMoreListAdapter extends BaseAdapter {
	
	private Context context;
	
	private ImageLoader imageLoader;
	
	private List<MobileNotification> notifications;
	
	public NotificationMoreListAdapter(Context context, ImageLoader imageLoader){
		this.context = context;
		this.imageLoader = imageLoader;
		notifications = new ArrayList<MobileNotification>();
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so it must not be null; later changes to
	 * that list show after the next notifyDataSetChanged.
	 */
	public void setNotifications(List<MobileNotification> notifications) {
		this.notifications = notifications;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return notifications.size();
	}
	
	@Override
	public Object getItem(int position) {
		return notifications.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationItem item;
		if(convertView == null){
			convertView = View.inflate(context, R.layout.notification_more_list_item, null);
			item = new NotificationItem(convertView);
			convertView.setTag(item);
		}else{
			item = (NotificationItem) convertView.getTag();
			// description is built by the append calls below, so a recycled row must be emptied
			// first or its old text would stay in front of the new.
			item.description.setText("");
		}
		MobileNotification notification = notifications.get(position);
		imageLoader.displayRoundAvatarByName(notification.getEventUser().getImageName(), item.avatar);
		item.creationTime.setText(Utils.calcDisplayTime(notification.getTime()));
		
		// Intent for the acting user's page; it is attached to the name span so tapping the name
		// opens that user.
		Intent userIntent = Utils.createIntent(context, R.string.uri_user_component,
				BaseUserActivity.createBundle(notification.getEventUser().getScreenName()));
		
		// Stays null unless the notification is a MobileArticleNotification, since only those
		// carry the item an article intent is built from.
		Intent articleIntent = null;
		if (notification instanceof MobileArticleNotification) {
			articleIntent = BaseArticleActivity.createDefaultIntent(context, new ArticleInfo(((MobileArticleNotification)notification).getItem()));
		}
		item.description.append(notification.getEventUser().getScreenName(), new SectionClickableSpan(context,
				R.color.notification_more_list_item_text_clickable, userIntent));
		
		// Plain connecting text takes color_14 in day mode and color_4 otherwise, while the
		// clickable parts use their own colour.
		int textColorResId;
		if(imageLoader.themeMode()==ThemeMode.DAY){
			textColorResId = R.color.color_14;
		}else{
			textColorResId = R.color.color_4;
		}
		// AT, COMMENT_LIKE, COMMENT and ITEM_LIKE cast to MobileArticleNotification, so those
		// types must arrive as that class. FOLLOW adds only text, and any other type leaves just
		// the user's name. For COMMENT_LIKE the article part sits between two phrases.
		switch (notification.getType()) {
		case AT:
			item.description.append(" @了我 ", new ColorSpan(context, textColorResId));
			item.description.append(((MobileArticleNotification) notification).getItem().getMetadata(), new SectionClickableSpan(context, R.color.notification_more_list_item_text_clickable, articleIntent));
			break;
		case COMMENT_LIKE:
			item.description.append(" 喜欢了我对 ", new ColorSpan(context, textColorResId));
			item.description.append(((MobileArticleNotification)notification).getItem().getMetadata(), new SectionClickableSpan(context, R.color.notification_more_list_item_text_clickable, articleIntent));
			item.description.append(" 的评论 ", new ColorSpan(context, textColorResId));
			break;
		case COMMENT:
			item.description.append(" 评论了 ", new ColorSpan(context, textColorResId));
			item.description.append(((MobileArticleNotification)notification).getItem().getMetadata(), new SectionClickableSpan(context, R.color.notification_more_list_item_text_clickable, articleIntent));
			break;
		case FOLLOW:
			item.description.append(" 关注了我", new ColorSpan(context, textColorResId));
			break;
		case ITEM_LIKE:
			item.description.append(" 喜欢了 ", new ColorSpan(context, textColorResId));
			item.description.append(((MobileArticleNotification)notification).getItem().getMetadata(), new SectionClickableSpan(context, R.color.notification_more_list_item_text_clickable, articleIntent));
			break;
		default:
			break;
		}
		
		// Tags the avatar with the screen name so an avatar click handler can tell which user was
		// tapped.
		item.avatar.setTag(notification.getEventUser().getScreenName());
		item.updateSkins(imageLoader.themeMode());
		return convertView;
	}
	
	/**
	 * Holds one row's views; only the row background changes with the theme.
	 */
	private static class NotificationItem extends SkinViewHolder {

		private RelativeLayout itemLayout;
		private ImageView avatar;
		private SectionClickableTextView description;
		private TextView creationTime;
		
		public NotificationItem(View convertView){
			super(convertView);
			itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
			avatar = (ImageView) convertView.findViewById(R.id.avatar);
			description = (SectionClickableTextView) convertView.findViewById(R.id.description);
			creationTime = (TextView) convertView.findViewById(R.id.creation_time);
		}
		
		@Override
		protected void updateResources(ThemeMode themeMode) {
			SkinUtil.updateViewBackgroundResource(itemLayout, R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, themeMode);
		}
	}

}
