package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSinaComment;

public class WeiboCommentListAdapter extends CommentListAdapter<MobileSinaComment> {

	public WeiboCommentListAdapter(Context context, ImageLoader imageLoader) {
		super(context, imageLoader);
	}

	@Override
	protected void displayComment(MobileSinaComment commentDetail, CommentItemHolder vHolder) {
		// Weibo comments carry an avatar URL instead of an image name, and the tags keep the Qualeto
		// screen name for profile lookup.
		imageLoader.displayRoundAvatarByUrl(commentDetail.getWeiboAvatar(), vHolder.avatar);
        vHolder.avatar.setTag(commentDetail.getQualetoScreenName());
        vHolder.screenName.setText(commentDetail.getWeiboName());
        vHolder.screenName.setTag(commentDetail.getQualetoScreenName());
        vHolder.creationTime.setText(Utils.calcDisplayTime(commentDetail.getCommentTime()));
        // Set directly, so @mentions in Weibo comments stay plain text.
        vHolder.comment.setText(commentDetail.getContent());
        vHolder.comment.setTag(commentDetail);
        vHolder.container.setTag(commentDetail);
	}
}
