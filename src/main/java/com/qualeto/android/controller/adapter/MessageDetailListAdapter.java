/*
 * Shows a private-message conversation as a list of chat bubbles, one row per MobilePrivateMsg
 * held in an in-memory list. Callers feed the list through the two addPrivateMsg overloads and
 * remove rows with delete. A batch goes to the front and a single message goes to the end, and
 * each of these calls notifyDataSetChanged so the list redraws. getView recycles rows through a
 * MessageDetailItem holder stored in the view tag. It picks a right or left bubble depending on
 * whether the sender's screen name matches the logged-in user's, then applies the current
 * day/night skin.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.LinkedList;
import java.util.List;

public class MessageDetailListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Row order equals display order; positions passed to delete, getIdByIndex and getItem index
	 * straight into this list.
	 */
	private List<MobilePrivateMsg> privateMsgs;
	private String loginUserScreenName;
	private ImageLoader imageLoader;

	public MessageDetailListAdapter(Context context, ImageLoader imageLoader, String loginUserScreenName) {
		this.loginUserScreenName = loginUserScreenName;
		this.imageLoader = imageLoader;
		this.inflater = LayoutInflater.from(context);
		privateMsgs = new LinkedList<MobilePrivateMsg>();
	}

	/**
	 * Inserts the whole batch at the head and keeps its internal order: with [c, d] held, adding
	 * [a, b] gives [a, b, c, d].
	 */
	public void addPrivateMsg(List<MobilePrivateMsg> msgs) {
		privateMsgs.addAll(0, msgs);
		notifyDataSetChanged();
	}

	/**
	 * Appends at the tail, so a single message shows as the last row.
	 */
	public void addPrivateMsg(MobilePrivateMsg msg) {
		privateMsgs.add(msg);
		notifyDataSetChanged();
	}
	
	/**
	 * Removing shifts every later row down by one, so positions read before this call no longer
	 * match the same messages after it.
	 */
	public void delete(int position){
		privateMsgs.remove(position);
		notifyDataSetChanged();
	}
	
	public String getIdByIndex(int position){
		return privateMsgs.get(position).getId();
	}

	@Override
	public int getCount() {
		return privateMsgs.size();
	}

	@Override
	public MobilePrivateMsg getItem(int position) {
		return privateMsgs.get(position);
	}

	/**
	 * The id is just the position, so it does not stay with a message across inserts or deletes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageDetailItem holder;
		// Only a fresh row is inflated and has its child views looked up; a recycled row brings
		// its holder in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_detail_item, null);
			holder = new MessageDetailItem(convertView);
			convertView.setTag(holder);
		} else {
			holder = (MessageDetailItem) convertView.getTag();
		}
		MobilePrivateMsg msg = getItem(position);
		holder.messageContent.setText(msg.getContent());
		holder.messageTimestamp.setText(Utils.calcDisplayTime(msg.getCreationTime()));
		MobileUser sender = msg.getSender();

		// Messages whose sender has the logged-in user's screen name go in a right-hand bubble
		// with the sender avatar; all others get a left-hand bubble with the receiver avatar. Both
		// avatar layouts are set on every bind because a recycled row may have shown the other
		// side. loginUserScreenName must not be null here.
		if (loginUserScreenName.equals(sender.getScreenName())) {
			holder.contentContainer.setBackgroundResource(imageLoader.isDayMode() ? R.drawable.dialog_bg_right : R.drawable.dialog_bg_right_night);
			holder.senderAvatarLayout.setVisibility(View.VISIBLE);
			holder.receiverAvatarLayout.setVisibility(View.GONE);
			imageLoader.displayAvatar(sender.getImageName(), holder.senderAvatar);
		} else {
			holder.contentContainer.setBackgroundResource(imageLoader.isDayMode() ? R.drawable.dialog_bg_left : R.drawable.dialog_bg_left_night);
			holder.senderAvatarLayout.setVisibility(View.GONE);
			holder.receiverAvatarLayout.setVisibility(View.VISIBLE);
			imageLoader.displayAvatar(sender.getImageName(), holder.receiverAvatar);
		}

		// Runs after the bubble background is chosen; updateResources below only touches the
		// avatar borders and the text colours.
		holder.updateSkins(imageLoader.themeMode());
		// Stores the row index on the bubble so code holding only that view can map it back to
		// getItem, getIdByIndex or delete.
		holder.contentContainer.setTag(position);
		return convertView;
	}

	/**
	 * View holder for one bubble row; its child views are looked up once per inflated row.
	 */
	private static class MessageDetailItem extends SkinViewHolder {
		private RelativeLayout contentContainer;
		private ImageView receiverAvatar;
		private ImageView receiverAvatarBorder;
		private FrameLayout receiverAvatarLayout;
		private TextView messageTimestamp;
		private ImageView senderAvatar;
		private ImageView senderAvatarBorder;
		private FrameLayout senderAvatarLayout;
		private TextView messageContent;

		public MessageDetailItem(View convertView) {
			super(convertView);
			receiverAvatar = (ImageView) convertView.findViewById(R.id.receiver_avatar);
			receiverAvatarBorder = (ImageView) convertView.findViewById(R.id.receiver_avatar_border);
			receiverAvatarLayout = (FrameLayout) convertView.findViewById(R.id.receiver_avatar_layout);
			messageContent = (TextView) convertView.findViewById(R.id.message_content);
			senderAvatar = (ImageView) convertView.findViewById(R.id.sender_avatar);
			senderAvatarBorder = (ImageView) convertView.findViewById(R.id.sender_avatar_border);
			senderAvatarLayout = (FrameLayout) convertView.findViewById(R.id.sender_avatar_layout);
			messageTimestamp = (TextView) convertView.findViewById(R.id.message_timestamp);
			contentContainer = (RelativeLayout) convertView.findViewById(R.id.content_container);
		}

		/**
		 * Each SkinUtil call passes the day resource first and the night one second, and themeMode
		 * decides which applies.
		 */
		@Override
		protected void updateResources(ThemeMode themeMode) {
			SkinUtil.updateViewBackgroundResource(receiverAvatarBorder, R.drawable.avatar_border, R.drawable.avatar_border_night, themeMode);
			SkinUtil.updateViewBackgroundResource(senderAvatarBorder, R.drawable.avatar_border, R.drawable.avatar_border_night, themeMode);
			SkinUtil.updateTextColor(messageContent, R.color.color_14, R.color.color_4, themeMode);
			SkinUtil.updateTextColor(messageTimestamp, R.color.color_8, R.color.color_9, themeMode);
		}
	}

}
