/*
 * Adds like counts to the comment update row built by BaseCommentUpdateItem: one for the comment
 * itself and one for the comment it replied to. Each count goes in a TextView inflated from its
 * own ViewStub.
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
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class CommentUpdateItem extends BaseCommentUpdateItem {
    private TextView commentNumLikes;
    private TextView repliedCommentNumLikes;

    public CommentUpdateItem(View convertView) {
        super(convertView);

        ViewStub commentStub = (ViewStub) convertView.findViewById(R.id.comment_stub);
        // Each stub's inflate returns its layout root, cast here to TextView, and can run only
        // once. Doing it in the constructor meets that limit.
        commentNumLikes = (TextView) commentStub.inflate();

        ViewStub repliedCommentStub = (ViewStub) convertView.findViewById(R.id.replied_comment_stub);
        repliedCommentNumLikes = (TextView) repliedCommentStub.inflate();
    }

    @Override
    protected void displaySpecific(int position, MobileUpdateEntry entry, ImageLoader imageLoader,
            ImageDisplayPolicy imageDisplayPolicy, boolean siteHide, boolean displayTimeHide) {
        super.displaySpecific(position, entry, imageLoader, imageDisplayPolicy, siteHide, displayTimeHide);

        // The cast requires a MobileCommentUpdateEntry. The replied detail is null when the update
        // has no replied comment, and then only the comment's own count is set.
        MobileCommentUpdateEntry commentUpdateEntry = (MobileCommentUpdateEntry) entry;
        MobileCommentDetail displayCommentDetail = commentUpdateEntry.getCommentDetail();
        MobileCommentDetail repliedCommentDetail = commentUpdateEntry.getRepliedCommentDetail();

        TextUtil.setNum(commentNumLikes, displayCommentDetail.getLikeCount(), displayCommentDetail.isLikedByLogin(),
                imageLoader.themeMode());

        if (repliedCommentDetail != null) {
            TextUtil.setNum(repliedCommentNumLikes, repliedCommentDetail.getLikeCount(),
                    repliedCommentDetail.isLikedByLogin(), imageLoader.themeMode());
        }
    }
}
