/*
 * Adds the liked comment's like count to the comment-like update row built by
 * BaseCommentLikeUpdateItem.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class CommentLikeUpdateItem extends BaseCommentLikeUpdateItem {
    private TextView likedCommentNumLikes;

    public CommentLikeUpdateItem(View convertView) {
        super(convertView);

        ViewStub commentStub = (ViewStub) convertView.findViewById(R.id.comment_stub);
        // inflate replaces the stub with its layout and returns the inflated root, which must be a
        // TextView for this cast. A stub can be inflated only once, so this runs once per holder.
        likedCommentNumLikes = (TextView) commentStub.inflate();
    }

    @Override
    protected void displaySpecific(int position, MobileUpdateEntry entry, ImageLoader imageLoader,
            ImageDisplayPolicy imageDisplayPolicy, boolean siteHide, boolean displayTimeHide) {
        super.displaySpecific(position, entry, imageLoader, imageDisplayPolicy, siteHide, displayTimeHide);

        // Callers must pass a MobileCommentLikeUpdateEntry here; any other MobileUpdateEntry type
        // fails this cast with ClassCastException.
        MobileCommentLikeUpdateEntry commentLikeEntry = (MobileCommentLikeUpdateEntry) entry;
        MobileCommentDetail displayCommentDetail = commentLikeEntry.getCommentDetail();

        TextUtil.setNum(likedCommentNumLikes, displayCommentDetail.getLikeCount(), displayCommentDetail.isLikedByLogin(),
                imageLoader.themeMode());
    }
}
