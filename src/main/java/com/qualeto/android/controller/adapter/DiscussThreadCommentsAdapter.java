/*
 * List adapter for the comments of one discussion thread. Rows are reused through a
 * DiscussThreadCommentItem holder kept in the row's tag. The constructor turns the screen width
 * into the pixel widths used to size images, and getView hands each entry, the loader and the
 * policy to the holder. setImageDisplayPolicy has to be called before rows are drawn, because the
 * holder calls updateImage on the stored policy.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileDiscussCommentEntry;

import java.util.ArrayList;
import java.util.List;

public class DiscussThreadCommentsAdapter extends BaseAdapter {

    private ImageLoader imageLoader;

    private int screenWidth;

    private LayoutInflater inflater;

    private List<MobileDiscussCommentEntry> discussThreadComments;

    private String loginUserScreenName;

    private ImageDisplayPolicy displayPolicy;

    private int imageLayoutWidth;

    private int repledImageLayoutWidth;

    public DiscussThreadCommentsAdapter(Context context, String loginUserScreenName,
                                        ImageLoader imageLoader,int screenWidth) {
        this.imageLoader = imageLoader;
        this.screenWidth = screenWidth;
        this.loginUserScreenName = loginUserScreenName;
        inflater = LayoutInflater.from(context);
        discussThreadComments = new ArrayList<MobileDiscussCommentEntry>();

        Resources res = context.getResources();
        // Screen width minus the container and item padding on both sides. For example, with a
        // 1080 px screen, 16 px container padding and 12 px item padding: 1080 - 2*(16+12) = 1024.
        imageLayoutWidth = screenWidth - (res
                .getDimensionPixelSize(R.dimen.discussion_thread_container_padding)
                + res.getDimensionPixelSize(R.dimen.discussion_thread_item_padding)) * 2;
        // The reply block loses the container padding once more on each side: 1024 - 2*16 = 992 in
        // the same example.
        repledImageLayoutWidth = imageLayoutWidth - res
                .getDimensionPixelSize(R.dimen.discussion_thread_container_padding) * 2;
    }

    public void setImageDisplayPolicy(ImageDisplayPolicy displayPolicy) {
        this.displayPolicy = displayPolicy;
    }

    @Override
    public int getCount() {
        return discussThreadComments.size();
    }

    @Override
    public MobileDiscussCommentEntry getItem(int position) {
        return discussThreadComments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable across removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscussThreadCommentItem discussThreadCommentItem;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.discuss_thread_comment_item, null);
            discussThreadCommentItem = new DiscussThreadCommentItem(convertView,
                    loginUserScreenName,imageLayoutWidth,repledImageLayoutWidth);
            // The holder is stored on the row so a recycled convertView skips the findViewById
            // lookups.
            convertView.setTag(discussThreadCommentItem);
        } else {
            discussThreadCommentItem = (DiscussThreadCommentItem) convertView.getTag();
        }
        discussThreadCommentItem.display(imageLoader, getItem(position), displayPolicy,screenWidth);
        return convertView;
    }

    public void setDiscussCommentEntries(List<MobileDiscussCommentEntry> discussThreadComments) {
        // Stores the caller's list itself and does not call notifyDataSetChanged, so the caller
        // must notify.
        this.discussThreadComments = discussThreadComments;
    }

    public boolean removeDiscussCommentEntry(MobileDiscussCommentEntry commentEntry) {
        // Removal uses the entry's equals and returns false when the entry is not in the list. It
        // does not notify the list view either.
        return discussThreadComments.remove(commentEntry);
    }

}
