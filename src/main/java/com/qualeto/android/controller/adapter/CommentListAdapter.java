/*
 * Generic base for comment lists that owns the item list and recycles comment_list_item rows
 * through CommentItemHolder. It leaves filling a row to the subclass's displayComment, then
 * reapplies the day or night skin from ImageLoader's theme mode. Items arrive through
 * setCommentList, which either appends a page or replaces the whole list.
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
import com.qualeto.android.view.SectionClickableTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class CommentListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected ImageLoader imageLoader;
    /**
     * Starts empty; setCommentList may swap in the caller's own list, which the adapter then
     * shares.
     */
    protected List<T> commentDetails;
    private LayoutInflater inflater;

    public CommentListAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        commentDetails = new ArrayList<T>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return commentDetails.size();
    }

    @Override
    public T getItem(int position) {
        return commentDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so a row's id changes whenever items are inserted
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentItemHolder vHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_list_item, parent, false);
            vHolder = new CommentItemHolder(convertView);

            convertView.setTag(vHolder);
        } else {
            vHolder = (CommentItemHolder) convertView.getTag();
        }

        // The subclass fills the views first and the skin is applied afterwards, so the skin's
        // colours and backgrounds are the last ones set on those views.
        displayComment(getItem(position), vHolder);

        vHolder.updateSkins(imageLoader.themeMode());

        return convertView;
    }

    /**
     * Subclasses bind one item to the holder's avatar, name, time, content and like count views.
     */
    protected abstract void displayComment(T commentDetail, CommentItemHolder vHolder);

    /**
     * With append true, commentList is added after the current items, so 20 loaded items plus a
     * page of 20 give 40. With append false, the given list becomes the backing list by reference.
     * Either way the list is redrawn.
     */
    public void setCommentList(List<T> commentList, boolean append) {
        if (append) {
            commentDetails.addAll(commentList);
        } else {
            commentDetails = commentList;
        }

        notifyDataSetChanged();
    }

    /**
     * The private constructor limits creation to this file, while subclasses read the protected
     * views in displayComment. numLikes and avatar are not skinned by updateResources.
     */
    protected static final class CommentItemHolder extends SkinViewHolder {
        protected ImageView avatar;
        protected TextView screenName;
        protected SectionClickableTextView comment;
        protected TextView numLikes;
        protected TextView creationTime;

        protected RelativeLayout container;

        private CommentItemHolder(View convertView) {
            super(convertView);

            this.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            this.screenName = (TextView) convertView.findViewById(R.id.screen_name);
            this.creationTime = (TextView) convertView.findViewById(R.id.creation_time);
            this.comment = (SectionClickableTextView) convertView.findViewById(R.id.comment_content);
            this.numLikes = (TextView) convertView.findViewById(R.id.num_comment_likes);
            this.container = (RelativeLayout) convertView.findViewById(R.id.container);
        }

        @Override
        public void updateResources(ThemeMode themeMode) {
            SkinUtil.updateViewBackgroundResource(container, R.drawable.round_corner_item_single_bg_normal,
                    R.drawable.round_corner_item_single_bg_normal_night, themeMode);
            SkinUtil.updateTextColor(screenName, R.color.comment_screen_name, R.color.color_9, themeMode);
            SkinUtil.updateTextColor(creationTime, R.color.light_black, R.color.color_9, themeMode);
            SkinUtil.updateTextColor(comment, R.color.text_content, R.color.color_4, themeMode);
            SkinUtil.updateViewBackgroundResource(comment, R.drawable.comment_text_bg, R.drawable.comment_text_bg_night,
                    themeMode);
        }
    }
}
