/*
 * Update-feed row for a like on a comment. The base UpdateItem draws the common parts, while
 * displaySpecific fills in the liked comment's text with its author name and the article title
 * beneath it. The update must be a MobileCommentLikeUpdateEntry, since it is cast without a check.
 * updateResources extends the base theme pass with backgrounds and text colours for these views.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.TextUtil;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class BaseCommentLikeUpdateItem extends UpdateItem {

	private LinearLayout likeCommemtContentLayout;
	private TextView likedCommentContent;
	private TextView commentLikeBottomTitle;

	public BaseCommentLikeUpdateItem(View convertView) {
		super(convertView);
		this.likedCommentContent = (TextView) convertView.findViewById(R.id.liked_comment_content);
		this.commentLikeBottomTitle = (TextView)convertView.findViewById(R.id.bottom_title);
		this.likeCommemtContentLayout = (LinearLayout) convertView.findViewById(R.id.like_commemt_content);
		
		// The type description shown by the base row is fixed to the comment-like string here.
		setTypeDescId(R.string.update_comment_like_desc);
	}

	@Override
	protected void displaySpecific(int position,MobileUpdateEntry update,ImageLoader imageLoader,
			ImageDisplayPolicy imageDisplayPolicy, boolean hideSourceSite,
			boolean hideDisplayTime) {
		MobileCommentLikeUpdateEntry entry = (MobileCommentLikeUpdateEntry)update;
		MobileCommentDetail commentDetail = entry.getCommentDetail();
		MobileComment comment = commentDetail.getComment();
		TextUtil.setCommentContent(likedCommentContent,comment.getContent(), comment.getUser().getScreenName());
		commentLikeBottomTitle.setText(update.getItem().getMetadata());
		
		// The title carries the row position and the comment layout carries the comment detail, so
		// handlers reading these tags get the entry and the comment without a lookup.
		commentLikeBottomTitle.setTag(Integer.valueOf(position));
		likeCommemtContentLayout.setTag(commentDetail);
	}

	@Override
	public void updateResources(ThemeMode themeMode) {
		// The base pass runs first, so these view-specific resources are applied after it.
		super.updateResources(themeMode);
		SkinUtil.updateViewBackgroundResource(likeCommemtContentLayout,R.drawable.update_like_comment_bg,R.drawable.update_like_comment_bg_night,themeMode);
		SkinUtil.updateViewBackgroundResource(commentLikeBottomTitle,R.drawable.update_item_title_bg,R.drawable.update_item_title_bg_night,themeMode);
		
		SkinUtil.updateTextColor(likedCommentContent, R.color.color_8,R.color.color_9,themeMode);
		SkinUtil.updateTextColor(likedCommentContent, R.color.color_14,R.color.color_4,themeMode);
		SkinUtil.updateTextColor(commentLikeBottomTitle, R.color.color_14,R.color.color_4,themeMode);
	}

}
