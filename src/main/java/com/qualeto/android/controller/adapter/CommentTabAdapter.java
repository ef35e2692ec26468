/*
 * Counts are copied in the constructor and afterwards only replaced by ordinal in setCommentCount,
 * which redraws the tabs. getView binds title, count and theme colours anew on every call, reusing
 * a recycled view when one is given.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab views of the comment screen, one per CommentListType in ordinal order, each showing the
 * type's title and its comment count.
 */
public class CommentTabAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ViewGroup.LayoutParams tabLayoutParams;
    private List<Long> commentCounts;
    private ImageLoader imageLoader;

    /**
     * @param commentCounts counts in CommentListType ordinal order
     */
    public CommentTabAdapter(Context context, ViewGroup.LayoutParams tabLayoutParams, List<Long> commentCounts,
                             ImageLoader imageLoader) {
        this.inflater = LayoutInflater.from(context);
        this.tabLayoutParams = tabLayoutParams;
        // The copy keeps the caller's list and this one apart, and it fixes the number of tabs,
        // since setCommentCount only replaces entries.
        this.commentCounts = new ArrayList<Long>(commentCounts);
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return commentCounts.size();
    }

    @Override
    public Long getItem(int position) {
        return commentCounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_tab_view, parent, false);
            // Layout params are set only on inflation, because a recycled view already has them.
            convertView.setLayoutParams(tabLayoutParams);
        }
        TextView title = (TextView) convertView.findViewById(R.id.comment_tab_title);
        TextView count = (TextView) convertView.findViewById(R.id.comment_tab_count);
        // Position doubles as the type ordinal, so position 0 shows the title of values()[0].
        title.setText(CommentListType.values()[position].getTitle());
        count.setText(String.valueOf(getItem(position)));
        // Colours are reapplied on each bind so a recycled view follows the current theme; at
        // night the title and count share one colour.
        SkinUtil.updateTextColor(title, R.color.comment_tab_text, R.color.comment_tab_text_night,
                imageLoader.themeMode());
        SkinUtil.updateTextColor(count, R.color.comment_tab_count, R.color.comment_tab_text_night,
                imageLoader.themeMode());
        return convertView;
    }

    /**
     * Changes the count shown on the tab of the given type.
     */
    public void setCommentCount(CommentListType type, long count) {
        // Example: a type with ordinal 1 and count 5 sets element 1 to 5, and the notify redraws
        // tab 1 as "5".
        commentCounts.set(type.ordinal(), count);
        notifyDataSetChanged();
    }
}
