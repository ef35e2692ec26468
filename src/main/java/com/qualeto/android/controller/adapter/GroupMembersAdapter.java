/*
 * List adapter showing group members as avatar, screen name and description rows. It reuses each
 * row through a small holder kept in the view's tag. setUsers replaces the data and addUsers
 * appends to it, and both notify the list view. Each row's avatar and container carry the user's
 * screen name as a tag.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersAdapter extends BaseAdapter {

    private List<MobileUser> users;

    private LayoutInflater inflater;

    private ImageLoader imageLoader;

    /**
     * Starts with an empty mutable list so addUsers works before any setUsers call.
     */
    public GroupMembersAdapter(Context context,ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        users = new ArrayList<MobileUser>();
        inflater = LayoutInflater.from(context);
    }

    public void addUsers(List<MobileUser> users) {
        // Appends into the current list. After setUsers that is the caller's list, which then must
        // be mutable.
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    public void setUsers(List<MobileUser> users) {
        // Stores the caller's list itself, not a copy.
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        GroupMemberItem item;
        if (view == null) {
            // Inflating against the parent without attaching keeps the row root's layout params
            // from the XML.
            view = inflater.inflate(R.layout.user_list_item , parent, false);
            item = new GroupMemberItem(view);
            view.setTag(item);
        } else {
            item = (GroupMemberItem) view.getTag();
        }

        MobileUser user = users.get(position);
        imageLoader.displayRoundAvatarByName(user.getImageName(), item.avatar);
        item.screenName.setText(user.getScreenName());
        item.description.setText(user.getDescription());

        // The screen name is stored on both the avatar and the whole row.
        item.avatar.setTag(user.getScreenName());
        item.container.setTag(user.getScreenName());

        return view;
    }

    private static class GroupMemberItem {
        private LinearLayout container;

        private ImageView avatar;

        private TextView screenName;

        private TextView description;

        private GroupMemberItem(View convertView) {
            container = (LinearLayout)convertView.findViewById(R.id.container);
            avatar = (ImageView)convertView.findViewById(R.id.avatar);
            screenName = (TextView)convertView.findViewById(R.id.screen_name);
            description = (TextView)convertView.findViewById(R.id.description);
        }
    }

}
