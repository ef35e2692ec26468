/*
 * Lists channels for a navigation list. A null entry in the channel list stands for a subtitle
 * row, and every other entry renders as an item row with an icon and a name. The notification
 * channel's row also shows an unread count. The current channel gets a highlighted background, its
 * selected icon and white text. Each setter replaces one piece of state and notifies, so the
 * visible rows are bound again.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SUBTITLE = 1;

    private LayoutInflater factory;
    private List<ChannelItem> channels;
    private ChannelItem currentChannel;
    private int notificationCount;
    /**
     * Both colors are resolved once in the constructor and reused for every row.
     */
    private int dimTitle;
    private int white;

    public ChannelListAdapter(Context context) {
        factory = LayoutInflater.from(context);
        channels = new ArrayList<ChannelItem>();

        Resources resources = context.getResources();
        white = resources.getColor(android.R.color.white);
        dimTitle = resources.getColor(R.color.dim_title);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item marks a subtitle row, so getItem can return null for those positions.
        return getItem(position) == null ? TYPE_SUBTITLE : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // Subtitle rows get no holder, because nothing in them is bound per position.
        if (convertView == null) {
            switch (type) {
                case TYPE_ITEM:
                    convertView = factory.inflate(R.layout.channel_list_item, parent, false);
                    ChannelItemViewHoder viewHolder = new ChannelItemViewHoder(convertView);
                    // The holder goes under a keyed tag, which leaves the plain tag free for the
                    // channel itself.
                    convertView.setTag(R.id.view_tag, viewHolder);
                    break;

                case TYPE_SUBTITLE:
                    convertView = factory.inflate(R.layout.channel_list_subtitle, parent, false);
                    break;

                default:
                    break;
            }
        }

        if (type != TYPE_SUBTITLE) {
            ChannelItem channel = getItem(position);
            // The bound channel is kept as the plain tag so that code holding the row view can
            // read which channel it shows.
            convertView.setTag(channel);
            ChannelItemViewHoder viewHolder = (ChannelItemViewHoder) convertView.getTag(R.id.view_tag);
            viewHolder.channelName.setText(channel.getName());
            // Only the notification channel shows a count; other rows hide the count view, which a
            // recycled row may still be showing.
            if (channels.get(position).equals(ChannelItem.NOTIFICATION)) {
                Utils.setViewNum(viewHolder.notificatoinCount, notificationCount);
            } else {
                viewHolder.notificatoinCount.setVisibility(View.GONE);
            }
            // Rows other than the current channel get the normal background, icon and dim title
            // color.
            if (channel.equals(currentChannel)) {
                convertView.setBackgroundResource(R.drawable.dim_list_item_bg_selected);
                viewHolder.image.setImageResource(channel.getSeletedResId());
                viewHolder.channelName.setTextColor(white);
            } else {
                convertView.setBackgroundResource(R.drawable.dim_list_item_bg);
                viewHolder.image.setImageResource(channel.getNormalResId());
                viewHolder.channelName.setTextColor(dimTitle);
            }
        }
        return convertView;
    }

    public void setChannels(List<ChannelItem> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    public void setCurrentChannel(ChannelItem currentChannel) {
        this.currentChannel = currentChannel;
        notifyDataSetChanged();
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
        notifyDataSetChanged();
    }

    /**
     * Inserts at location and shifts later rows down; location must be between 0 and getCount().
     */
    public void add(int location, ChannelItem channel) {
        channels.add(location, channel);
        notifyDataSetChanged();
    }

    public ChannelItem getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Caches the three views that are looked up once per inflated item row.
     */
    private static final class ChannelItemViewHoder {
        private ImageView image;
        private TextView channelName;
        private TextView notificatoinCount;
        private ChannelItemViewHoder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            channelName = (TextView) view.findViewById(R.id.name);
            notificatoinCount = (TextView) view.findViewById(R.id.unread_notification_count);
        }
    }
}
