/*
 * List adapter for discussion thread summaries, reusing rows through a DiscussThreadItem holder
 * kept in each row's tag. The constructor derives the image width from the screen width and
 * paddings. getView derives the image height from the thread image aspect ratio when it creates a
 * new row. setDiscussThreadInfos replaces the data and addDiscussThreadInfos appends to it, and
 * both notify the list view.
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
import com.qualeto.android.util.AppConstants;
import com.qualeto.model.domain.mobile.MobileDiscussThreadInfo;

import java.util.ArrayList;
import java.util.List;

public class DiscussThreadsAdapter extends BaseAdapter {

    private ImageLoader imageLoader;
    private int screenWidth;

    private LayoutInflater inflater;
    private List<MobileDiscussThreadInfo> discussThreadsInfos;

    private ImageDisplayPolicy displayPolicy;

    private int imageWidth;

    public DiscussThreadsAdapter(Context context, ImageLoader imageLoader,int screenWidth) {
        this.imageLoader = imageLoader;
        this.screenWidth = screenWidth;
        inflater = LayoutInflater.from(context);
        discussThreadsInfos = new ArrayList<MobileDiscussThreadInfo>();

        Resources res = context.getResources();
        // Screen width less the container and item padding on each side, matching the comment
        // adapter's image width.
        imageWidth = screenWidth - (res.getDimensionPixelSize(R.dimen.discussion_thread_container_padding)
                + res.getDimensionPixelSize(R.dimen.discussion_thread_item_padding))*2;
    }

    public void setImageDisplayPolicy(ImageDisplayPolicy displayPolicy) {
        this.displayPolicy = displayPolicy;
    }

    @Override
    public int getCount() {
        return discussThreadsInfos.size();
    }

    @Override
    public MobileDiscussThreadInfo getItem(int position) {
        return discussThreadsInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<MobileDiscussThreadInfo> getDiscussThreadsInfos() {
        // Returns the live list, so changes made through it reach the adapter without a
        // notification.
        return discussThreadsInfos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscussThreadItem discussThreadItem;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.discuss_thread_item, null);
            // The height is fixed here from the width and the aspect ratio, and only for newly
            // inflated rows. Recycled rows keep the box set when they were created.
            discussThreadItem = new DiscussThreadItem(convertView,imageWidth,(int)(imageWidth/AppConstants.DISCUSS_THREAD_IMAGE_ASPECT_RATIO));
            convertView.setTag(discussThreadItem);
        } else {
            discussThreadItem = (DiscussThreadItem) convertView.getTag();
        }
        discussThreadItem.display(imageLoader,getItem(position),displayPolicy,screenWidth);
        return convertView;
    }

    public void setDiscussThreadInfos(List<MobileDiscussThreadInfo> discussThreadsInfos) {
        // Keeps the caller's list by reference. Later additions go into that list, so it must be
        // mutable.
        this.discussThreadsInfos = discussThreadsInfos;
        notifyDataSetChanged();
    }

    public void addDiscussThreadInfos(List<MobileDiscussThreadInfo> threadsInfos) {
        // Appends to whatever list was last set or created in the constructor.
        this.discussThreadsInfos.addAll(threadsInfos);
        notifyDataSetChanged();
    }

}
