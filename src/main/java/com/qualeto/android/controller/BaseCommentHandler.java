/*
 * Handles the user's actions on a single comment. clickOnComment reads the comment from the
 * clicked view's tag and works out whether it belongs to the logged-in user, another user or an
 * anonymous one. It then has the subclass build and show the menu, and the subclass reports the
 * chosen item to selectMenuItem, which starts the matching task or screen. Likes go through a
 * first-time hint looked up from the login user's detail info, and finished deletes and likes are
 * reported to the CommentOperationCallback.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.DeleteCommentTask;
import com.qualeto.android.controller.task.LikeCommentTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.List;

/**
 * 
 * 所有对评论的操作，点击评论菜单显示，点击了某个菜单项
 *
 */
public abstract class BaseCommentHandler {
	private UserService userService;
	private LoadUserDetailInfoTask loadLoginUserDetailInfo;
	protected Activity activity;
	private CommentOperationCallback commentOperationCallback;
	
	public BaseCommentHandler(Activity activity, UserService userService, LoadUserDetailInfoTask loadLoginUserDetailInfo,
	        CommentOperationCallback commentOperationCallback) {
		this.activity = activity;
		this.userService = userService;
		this.loadLoginUserDetailInfo = loadLoginUserDetailInfo;
		this.commentOperationCallback = commentOperationCallback;
	}
	
	public void clickOnComment(View view, ThemeMode themeMode) {
		// The clicked view must carry a MobileCommentDetail as its tag.
		MobileCommentDetail commentDetail = (MobileCommentDetail) view.getTag();
		String commentUserScreenName = commentDetail.getComment().getUser().getScreenName();
		
		// A null author screen name marks the comment as anonymous.
		boolean isAnonymousUser = commentUserScreenName == null;
		// Both flags are false when nobody is logged in; when someone is, exactly one of them is
		// true, chosen by comparing screen names.
		boolean isLoginUser = userService.isLoggedIn() && userService.getLoginUserInfo().getUser().getScreenName().equals(commentUserScreenName);
		boolean isOtherUser = userService.isLoggedIn() && !userService.getLoginUserInfo().getUser().getScreenName().equals(commentUserScreenName);
		
		List<Integer> menuItemResIds = createMenuResIds(isLoginUser, isOtherUser, commentDetail);
		
		// replyTo becomes the localized anonymous label for an anonymous comment, the author's
		// screen name for anyone else's comment, and stays null for the login user's own comment.
		// For example, a comment by user A viewed by user B, or viewed while logged out, gives A's
		// screen name.
		String replyTo = null;
		if (isAnonymousUser) {
			replyTo = activity.getResources().getString(R.string.anonymous_user);
		} else if(!isLoginUser) {
			replyTo = commentUserScreenName;
		}
		
		showPopupMenu(menuItemResIds, commentDetail, replyTo, themeMode, view);
	}

    /**
     * The subclass decides which menu items apply to these flags, and the resource ids it returns
     * are the values selectMenuItem later dispatches on.
     */
    protected abstract List<Integer> createMenuResIds(boolean isLoginUser, boolean isOtherUser, MobileCommentDetail commentDetail);

    // 该方法展示评论所对应的PopupMenu，
    //所以不但要知道要显示哪些menuResIds，还要知道在comment中这个menuResIds所对应的操作要定位到这个view
	protected abstract void showPopupMenu(List<Integer> menuItemResIds, MobileCommentDetail commentDetail,
            final String replyTo, ThemeMode themeMode, View view);
	
	/**
	 * This expects a logged-in user and a named comment author, and a like on the user's own
	 * comment is ignored.
	 */
	public void clickOnLike(MobileCommentDetail commentDetail) {
		String commentUserScreenName = commentDetail.getComment().getUser().getScreenName();
		if (!commentUserScreenName.equals(userService.getLoginUserInfo().getUser().getScreenName())) {
			likeComment(commentDetail);
		}
	}
	
	// 用户点击了PopupMenu中的某个菜单项
	protected void selectMenuItem(int menuItemResId, final MobileCommentDetail commentDetail, final String replyTo) {
		final MobileComment comment = commentDetail.getComment();
		if (R.string.menu_item_name_delete_comment == menuItemResId) {
			new DeleteCommentTask(activity) {
				@Override
				protected void onSuccess(Void t) throws Exception {
					super.onSuccess(t);
		            // getCommentId comes from the task, so the callback receives the id of the
		            // comment that was actually deleted.
		            commentOperationCallback.onCommentDeleted(getCommentId());
				}
			}.execute(comment.getId());
		} else if (R.string.menu_item_name_reply == menuItemResId) {
			Bundle args = new Bundle();
			args.putString("itemId", comment.getItem().getId());
			args.putString("rcid", comment.getId());
			args.putString("replyTo", replyTo);
			// The reply screen's result comes back to the activity under request code 27, which
			// the activity's result handling must match.
			Utils.startActivityForResult(activity, R.string.uri_comment_component, args,
					27);
		} else if (R.string.menu_item_name_like_comment == menuItemResId) {
			likeComment(commentDetail);
		} else if (R.string.menu_item_name_dislike_comment == menuItemResId) {
			// Dislike skips the first-time hint and goes straight to the same task used for likes,
			// which receives the comment id together with the current liked state.
			executeLikeCommentTask(commentDetail);
		} else if(R.string.menu_item_name_like_comment_users == menuItemResId) {
			Bundle args = new Bundle();
			args.putString("id", comment.getId());
			args.putSerializable("userListIdType", UserListIdType.COMMENT_ID);
			Utils.startActivity(activity, R.string.uri_user_list_component, args);
		} else if (R.string.menu_item_name_view_dialog == menuItemResId) {
			Bundle args = new Bundle();
			args.putString("commentId", comment.getId());
			Utils.startActivity(activity, R.string.uri_comment_dialog_component, args);
		}
	}
	
	private void likeComment(final MobileCommentDetail commentDetail) {
		// Without a login there is no prompt to look up; the like task asks for the login.
		if (!userService.isLoggedIn()) {
			executeLikeCommentTask(commentDetail);
			return;
		}
		// The hint dialog is shown only when the login user's prompts don't yet include
		// FIRST_COMMENT_LIKE. The like then runs only if the dialog's first button is pressed, and
		// that press also records the prompt through AddPromptTask.
		loadLoginUserDetailInfo.execute(activity, false, new LoadUserDetailInfoTask.LoadCallback() {
			@Override
			protected void onSuccess(final Context context, UserDetailInfo userDetailInfo) {
				if (!userDetailInfo.getPrompts().contains(MobilePrompt.FIRST_COMMENT_LIKE)) {
					new UserPromptDialogBuilder(context, R.string.first_action_hint_like_comment) {
						@Override
						public void onClickButton1() {
							executeLikeCommentTask(commentDetail);
							new AddPromptTask(context).execute(MobilePrompt.FIRST_COMMENT_LIKE);
						}
					}.show();
				} else {
					executeLikeCommentTask(commentDetail);
				}
			}
		});
	}
	
	private void executeLikeCommentTask(final MobileCommentDetail commentDetail) {
		// The callback is told about the like only after the task's own success handling has run.
		new LikeCommentTask(activity) {
			@Override
			protected void onSuccess(Void t) throws Exception {
				super.onSuccess(t);
				commentOperationCallback.onCommentLiked(commentDetail);
			}
		}.execute(commentDetail.getComment().getId(), commentDetail.isLikedByLogin());
	}
	
	public static interface CommentOperationCallback {
        void onCommentDeleted(String commentId);

        void onCommentLiked(MobileCommentDetail commentDetail);
    }
}
