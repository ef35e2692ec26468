package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;

import com.qualeto.android.model.helper.ImageLoader;

/**
 * Update list adapter of the app: each kind of update gets its row holder, a liked item, a comment
 * or a liked comment.
 */
public class UpdateEntriesAdapter extends BaseUpdateEntriesAdapter {

    public UpdateEntriesAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }

    @Override
    protected UpdateItem createUpdateItem(int viewType, View convertView) {
        // Each view type of the base adapter maps to one row holder; any other value throws, so a
        // new type needs its case here.
        switch (viewType) {
            case TYPE_LIKE_UPDATE:
                return new LikeUpdateItem(convertView);
            case TYPE_COMMMENT_UPDATE:
                return new CommentUpdateItem(convertView);
            case TYPE_COMMENT_LIKE_UPDATE:
                return new CommentLikeUpdateItem(convertView);
            default:
                throw new IllegalArgumentException("Unsupport view type: " + viewType);
        }
    }
}
