/*
 * Turns a tapped comment into a bottom popup menu: createMenuResIds lists string resource ids in
 * display order, and showPopupMenu wraps them in a ListPopupMenu backed by
 * CommentPopupMenuAdapter. A tap on a row goes back through selectMenuItem with the same comment
 * and reply target that were captured when the menu opened.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.CommentPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * 评论菜单：回复、赞或取消赞他人的评论，删除自己的评论，查看赞过的人和对话，显示在屏幕底部。
 */
public class CommentHandler extends BaseCommentHandler {

	public CommentHandler(Activity activity, UserService userService, LoadUserDetailInfoTask loadLoginUserDetailInfo,
			CommentOperationCallback commentOperationCallback) {
		super(activity, userService, loadLoginUserDetailInfo, commentOperationCallback);
	}

	/**
	 * Shows the menu in the current theme of the image loader.
	 */
	public void clickOnComment(View view) {
		// The ImageLoader is looked up in the activity's injector on every tap, so the theme in
		// force at that moment is used.
		clickOnComment(view, RoboGuice.getInjector(activity).getInstance(ImageLoader.class).themeMode());
	}

	/**
	 * Others' comments (and every comment when nobody is logged in) can be replied to and liked;
	 * the login user's own can be deleted. Likers are listed once there are likes, and the
	 * conversation once the comment replies to another one.
	 */
	@Override
	protected List<Integer> createMenuResIds(boolean isLoginUser, boolean isOtherUser, MobileCommentDetail commentDetail) {
		// The ids are shown top to bottom, so their order matters; e.g. someone else's unliked
		// comment with two likes and no replied comment gives reply, like, likers, cancel.
		List<Integer> menuResIds = new ArrayList<Integer>();
		if (isLoginUser) {
			menuResIds.add(R.string.menu_item_name_delete_comment);
		} else {
			menuResIds.add(R.string.menu_item_name_reply);
			// The label follows the current like state, so an already liked comment offers to undo
			// the like.
			menuResIds.add(commentDetail.isLikedByLogin() ? R.string.menu_item_name_dislike_comment
					: R.string.menu_item_name_like_comment);
		}
		if (commentDetail.getLikeCount() > 0) {
			menuResIds.add(R.string.menu_item_name_like_comment_users);
		}
		if (commentDetail.getComment().getRepliedCommentId() != null) {
			menuResIds.add(R.string.menu_item_name_view_dialog);
		}
		// Cancel is added in every case and always ends the list.
		menuResIds.add(R.string.menu_item_name_cancel);
		return menuResIds;
	}

	@Override
	protected void showPopupMenu(final List<Integer> menuItemResIds, final MobileCommentDetail commentDetail,
			final String replyTo, ThemeMode themeMode, View view) {
		new ListPopupMenu<Integer>(activity, themeMode) {
			@Override
			protected PopupMenuAdapter<Integer> createAdapter(Context context) {
				return new CommentPopupMenuAdapter(context, menuItemResIds, replyTo);
			}

			@Override
			protected void onMenuItemClicked(View row, int position) {
				// The row's tag holds the item's resource id, which selectMenuItem receives
				// together with the captured comment and reply target.
				selectMenuItem(getTagContent(row), commentDetail, replyTo);
			}
		}.show();
	}
}
