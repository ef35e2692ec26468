/*
 * Binds site comments into rows of the shared comment list and keeps that list in step with
 * deletions and new posts. displayComment fills the holder's avatar, name, time, like count and
 * body, turning each match of TextUtil.AT_SCREEN_NAME_PATTERN into a colored clickable span whose
 * intent opens that user's component. removeComment and addFirstComment edit the inherited
 * commentDetails list and then call notifyDataSetChanged so the list redraws.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.Intent;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.controller.task.SendCustomReportTask;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class SiteCommentListAdapter extends CommentListAdapter<MobileCommentDetail> {

	public SiteCommentListAdapter(Context context, ImageLoader imageLoader) {
		super(context, imageLoader);
	}

	@Override
	protected void displayComment(MobileCommentDetail commentDetail, CommentItemHolder vHolder) {
		MobileUser user = commentDetail.getComment().getUser();
		String userScreenName = user.getScreenName();
		imageLoader.displayRoundAvatarByName(user.getImageName(), vHolder.avatar);
        vHolder.avatar.setTag(userScreenName);
        // The tag keeps the raw screen name, possibly null, while the shown text falls back to the
        // anonymous label.
        vHolder.screenName.setText(userScreenName == null ? context.getResources().getString(R.string.anonymous_user) : userScreenName);
        vHolder.screenName.setTag(userScreenName);
        vHolder.creationTime.setText(Utils.calcDisplayTime(commentDetail.getComment().getCommentTime()));

        TextUtil.setNum(vHolder.numLikes, commentDetail.getLikeCount(), commentDetail.isLikedByLogin(), imageLoader.themeMode());

        // Clearing first is needed because the holder is reused and the body is built by
        // appending.
        vHolder.comment.setText("");
        String pureContent = commentDetail.getComment().getContent().trim();
        Matcher matcher = TextUtil.AT_SCREEN_NAME_PATTERN.matcher(pureContent);
        int i = 0;
        // Text before each match is appended plain, then group 1 as a span, and i moves past the
        // match; e.g. a 10-char body with one match at 3..7 gives chars 0..3 plain, the span, then
        // chars 7..10 after the loop.
        while (matcher.find()) {
        	vHolder.comment.append(pureContent.substring(i, matcher.start()));
        	appendUserSpan(vHolder.comment, matcher.group(1), R.color.highlight_at_user, true);
        	i = matcher.end();
        }
        vHolder.comment.append(pureContent.substring(i));
        vHolder.comment.setTag(commentDetail);
        vHolder.container.setTag(commentDetail);
	}

	private void appendUserSpan(SectionClickableTextView textView, String screenName, int colorResoureceId, boolean insertLead) {
		Intent intent = Utils.createIntent(context, R.string.uri_user_component, BaseUserActivity.createBundle(screenName));
		SectionClickableTextView.SectionClickableSpan span = new SectionClickableTextView.SectionClickableSpan(context, colorResoureceId, intent);
		// With insertLead the span text is "@" plus the name, otherwise the bare name.
		textView.append((insertLead ? "@" : "") + screenName, span);
	}
	
	/**
	 *  删除评论（MobileCommentDetail）
	 *  @param id 该MobileCommentDetail对象的评论id
	 */
	public void removeComment(String id){
		for(MobileCommentDetail o : commentDetails){
			if(o.getComment().getId().equals(id)){
				// Breaking right after remove stops the for-each before it steps over the changed
				// list, which would throw ConcurrentModificationException; an unknown id removes
				// nothing but still notifies.
				commentDetails.remove(o);
				break;
			}
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 *  (新)添加评论（MobileCommentDetail）
	 *  @param c MobileCommentDetail
	 */
	public void addFirstComment(MobileCommentDetail c){
		// A null list is reported, along with whether imageLoader is null, and then replaced by an
		// empty one so the insert still succeeds.
		if(commentDetails==null){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("imageLoader is null", imageLoader == null);
			new SendCustomReportTask().execute(map, new NullPointerException(context.getPackageName()+ "SiteCommentListAdapter.NullPointerException"), Thread.currentThread());
			commentDetails = new ArrayList<MobileCommentDetail>();
		}
		// Index 0 puts the new comment at the top.
		commentDetails.add(0, c);
		this.notifyDataSetChanged();
	}
}
