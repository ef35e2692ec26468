/*
 * Plugs a row view into BaseNotificationAggregateAdapter that puts the commented user's name in
 * front of each update item. createNotificationAggregateView is the hook the base adapter calls to
 * obtain that view type.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentNotificationGroup;
import com.qualeto.model.domain.mobile.MobileUser;

public class NotificationAggregateAdapter extends BaseNotificationAggregateAdapter {

	public NotificationAggregateAdapter(Context context, ImageLoader imageLoader) {
		super(context, imageLoader);
	}

	@Override
	protected NotificationAggregateView createNotificationAggregateView(View convertView) {
		return new NotificationAggregateViewV2(convertView);
	}
	
	private class NotificationAggregateViewV2 extends NotificationAggregateView{

		NotificationAggregateViewV2(View convertView) {
			super(convertView);
		}

		/**
		 * Appends the comment author's highlighted name and a colon before calling super, so the
		 * base text follows them. The group's detail, its comment and that comment's user must all
		 * be non-null.
		 */
		@Override
		public void displayUpdateItem(NotificationUpdateItem item, MobileCommentNotificationGroup group) {
			MobileCommentDetail groupDetail = group.getDetail();
			MobileComment articleComment = groupDetail.getComment();
			final MobileUser articleCommentUser = articleComment.getUser();
			appendUserSpan(item.content, articleCommentUser.getScreenName(), R.color.highlight_clickable, false);
			item.content.append(" : ");
			super.displayUpdateItem(item, group);
		}
	}
}
