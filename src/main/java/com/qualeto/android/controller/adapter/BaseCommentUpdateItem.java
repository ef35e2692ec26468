/*
 * Update-feed row for a comment. It shows the comment text, the comment it replies to when there
 * is one, and the commented article's title, on top of the parts drawn by the base UpdateItem. The
 * entry is cast to MobileCommentUpdateEntry without a check. Each view gets a tag so later code
 * can find the row position or the comment detail. updateResources adds themed backgrounds and
 * colours after the base pass.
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
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class BaseCommentUpdateItem extends UpdateItem {

	private LinearLayout repliedCommentLayout;
	private TextView commentContent;
	private TextView repliedCommentContent;
	private TextView commentBottomTitle;

	public BaseCommentUpdateItem(View convertView) {
		super(convertView);
		this.commentContent = (TextView)convertView.findViewById(R.id.comment_content);
		this.repliedCommentLayout = (LinearLayout) convertView
				.findViewById(R.id.replied_comment_layout);
		this.repliedCommentContent = (TextView)convertView.findViewById(R.id.replied_comment_content);
		
		this.commentBottomTitle = (TextView)convertView.findViewById(R.id.bottom_title);
		setTypeDescId(R.string.update_comment_desc);
	}
	

	@Override
	protected void displaySpecific(int position,MobileUpdateEntry update, ImageLoader imageLoader,
			ImageDisplayPolicy imageDisplayPolicy, boolean hideSourceSite,
			boolean hideDisplayTime) {
		MobileCommentUpdateEntry entry = (MobileCommentUpdateEntry) update;
		
		MobileCommentDetail inReplyToCommentDetail = entry
				.getRepliedCommentDetail();
		// The comment's content loses a leading mention before display. The name may contain CJK
		// ideographs, letters, digits, underscore and hyphen, followed by an ASCII or full-width
		// colon and any spaces, so "@reader_1： thanks" becomes "thanks". No author name is passed.
		MobileCommentDetail commentDetail = entry.getCommentDetail();
		
		// Strip a leading "@name:" reply prefix from the comment text
		TextUtil.setCommentContent(commentContent,
				commentDetail.getComment().getContent().replaceFirst("^@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+)([:\uff1a]\\s*)", ""), null);
		// Without a replied comment the quote box is hidden, so a recycled row never keeps a
		// previous entry's quote.
		if (inReplyToCommentDetail != null) {
			repliedCommentLayout.setVisibility(View.VISIBLE);
			
			// The replied detail is tagged on its layout, and its text is set together with its
			// author's screen name, unlike the main comment.
			repliedCommentLayout.setTag(inReplyToCommentDetail);
			MobileComment comment = inReplyToCommentDetail
					.getComment();
			TextUtil.setCommentContent(repliedCommentContent,comment.getContent(), comment.getUser().getScreenName());
		} else {
			repliedCommentLayout.setVisibility(View.GONE);
		}
		commentBottomTitle.setText(entry.getItem().getMetadata());
		
		
		// The position on the title and the comment detail on the text view let handlers that read
		// the tags recover both.
		commentBottomTitle.setTag(Integer.valueOf(position));
		commentContent.setTag(commentDetail);
	}

	@Override
	public void updateResources(ThemeMode themeMode) {
		super.updateResources(themeMode);
		SkinUtil.updateViewBackgroundResource(commentContent,R.drawable.comment_text_bg,R.drawable.comment_text_bg_night,themeMode);
		SkinUtil.updateViewBackgroundResource(repliedCommentLayout,R.drawable.update_reply_comment_bg,R.drawable.update_reply_comment_bg_night,themeMode);
		SkinUtil.updateViewBackgroundResource(commentBottomTitle,R.drawable.update_item_title_bg,R.drawable.update_item_title_bg_night,themeMode);
		
		SkinUtil.updateTextColor(commentContent, R.color.color_14,R.color.color_4,themeMode);
		SkinUtil.updateTextColor(repliedCommentContent, R.color.color_14,R.color.color_4,themeMode);
		SkinUtil.updateTextColor(commentBottomTitle, R.color.color_14,R.color.color_4,themeMode);
	}

}
