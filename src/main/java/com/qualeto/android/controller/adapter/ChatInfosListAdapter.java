/*
 * Backs a list of private-message conversations whose first row is a header inflated from
 * send_private_msg_view and whose later rows each summarise one chat. Positions 1 to n map to
 * chatInfos[position - 1]. getView fills a recycled MessageListItem with the other party's avatar
 * and name, the message time, the content and the total count, then reapplies the day or night
 * skin from the ImageLoader's theme mode.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobilePrivateMsgChatInfo;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class ChatInfosListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Compared against each message's receiver to decide which of the two parties a row shows.
     */
    private String loginUserScreenName;
    private ImageLoader imageLoader;
    private List<MobilePrivateMsgChatInfo> chatInfos;
    private LayoutInflater inflater;

    public ChatInfosListAdapter(Context context, String loginUserScreenName, ImageLoader imageLoader) {
        this.context = context;
        this.loginUserScreenName = loginUserScreenName;
        this.imageLoader = imageLoader;
        chatInfos = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * chatIndex indexes chatInfos, not the list position, so the row at position p is removed with
     * p - 1. notifyDataSetChanged then redraws the list without it.
     */
    public void deleteChatByChatIndex(int chatIndex) {
        chatInfos.remove(chatIndex);
        notifyDataSetChanged();
    }

    /**
     * Returns the other participant: when the logged-in user is the receiver, the sender is shown,
     * otherwise the receiver is. For a message from A to B, viewer B gets A, while viewer A gets
     * B.
     */
    public MobileUser getMessageUser(MobilePrivateMsgChatInfo chatInfo) {
        MobilePrivateMsg message = chatInfo.getPrivateMsg();
        MobileUser user;

        if (loginUserScreenName.equals(message.getReceiver().getScreenName())) {
            user = message.getSender();
        } else {
            user = message.getReceiver();
        }

        return user;
    }

    @Override
    public int getCount() {
        // The extra one counts the header row. With 3 chats the list has 4 rows, and positions 1
        // to 3 show chatInfos[0] to chatInfos[2].
        return chatInfos.size() + 1;
    }

    @Override
    public MobilePrivateMsgChatInfo getItem(int position) {
        return chatInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position - 1;
    }

    public List<MobilePrivateMsgChatInfo> getChatInfos() {
        return chatInfos;
    }

    /**
     * Keeps the given list by reference. Unlike deleteChatByChatIndex, it does not call
     * notifyDataSetChanged itself.
     */
    public void setChatInfos(List<MobilePrivateMsgChatInfo> chatInfos) {
        this.chatInfos = chatInfos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (position == 0) {
            view = getFirstItem(parent, imageLoader.themeMode());
        } else {
            MessageListItem item;
            // The header row is inflated without a tag. A recycled header passed in as view is
            // therefore caught by its null tag and replaced with a fresh chat_info row instead of
            // being cast to MessageListItem.
            if (view == null || view.getTag() == null) {
                view = inflater.inflate(R.layout.chat_info, parent, false);
                item = new MessageListItem(view);
                view.setTag(item);
            } else {
                item = (MessageListItem) view.getTag();
            }

            MobilePrivateMsgChatInfo chatInfo = getItem(position - 1);
            MobileUser messageUser = getMessageUser(chatInfo);

            imageLoader.displayRoundAvatarByName(messageUser.getImageName(), item.avatar);
            item.screenName.setText(messageUser.getScreenName());
            item.timestamp.setText(Utils.calcDisplayTime(chatInfo.getPrivateMsg().getCreationTime()));
            item.content.setText(chatInfo.getPrivateMsg().getContent());
            item.chatCount.setText(context.getString(R.string.chat_count, chatInfo.getTotalCount()));
            item.avatar.setTag(messageUser.getScreenName());

            item.updateSkins(imageLoader.themeMode());
        }

        return view;
    }

    protected View getFirstItem(ViewGroup parent, ThemeMode themeMode) {
        return inflater.inflate(R.layout.send_private_msg_view, parent, false);
    }

    /**
     * Holds the views of one chat_info row; updateResources gives SkinUtil a day and a night
     * resource per view plus the theme mode to choose between them.
     */
    private static class MessageListItem extends SkinViewHolder {
        private RelativeLayout contentLayout;
        private ImageView avatar;
        private TextView screenName;
        private TextView content;
        private TextView chatCount;
        private TextView timestamp;

        public MessageListItem(View convertView) {
            super(convertView);
            this.contentLayout = (RelativeLayout) convertView.findViewById(R.id.layout_content);
            this.screenName = (TextView) convertView.findViewById(R.id.screen_name);
            this.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            this.content = (TextView) convertView.findViewById(R.id.content);
            this.chatCount = (TextView) convertView.findViewById(R.id.total_count);
            this.timestamp = (TextView) convertView.findViewById(R.id.creation_time);
        }

        @Override
        protected void updateResources(ThemeMode themeMode) {
            SkinUtil.updateViewBackgroundResource(contentLayout, R.drawable.round_corner_item_single_bg,
                    R.drawable.round_corner_item_single_bg_night, themeMode);
            SkinUtil.updateTextColor(screenName, R.color.color_14, R.color.color_4, themeMode);
            SkinUtil.updateTextColor(chatCount, R.color.color_8, R.color.color_9, themeMode);
            SkinUtil.updateTextColor(timestamp, R.color.color_8, R.color.color_9, themeMode);
            SkinUtil.updateTextColor(content, R.color.color_14, R.color.color_4, themeMode);
        }
    }
}
