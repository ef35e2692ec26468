/*
 * Shows a user's page: a header built by the subclass's createHeaderView sits above the updates
 * list, and one LoadUserDetailInfoTask fills it with the page user's detail info, which it keeps
 * in pageUserDetailInfo. On the login user's own page the header button opens account settings. On
 * anyone else's page it posts a follow or unfollow request and then reloads the info from the
 * network. Returning from settings reloads the page, or reopens it under the new login screen name
 * if that changed. listViewHeader is assigned in initViews and read by the load callback,
 * updateSkins and the badge update, so initViews must have run before any of them.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbsMainApplication;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.BaseUserListViewHeader;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseUserActivity extends BaseUserUpdatesActivity {
	
	@Inject
	protected HttpHelper httpHelper;

	@Inject
	protected DisplayMetrics displayMetrics;
	
	@Inject
	protected ImageLoader imageLoader;
	
	@Inject
	private JacksonMapper jacksonMapper;
	
	private LoadUserDetailInfoTask loadPageUserDetailInfoTask;
	
	private BaseUserListViewHeader listViewHeader;
	
	/**
	 * Stays null until the first load succeeds; startUserRelationActivity returns early while it
	 * is null.
	 */
	protected UserDetailInfo pageUserDetailInfo;

	protected BaseCommentHandler commentHandler;
	
	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		onLaunch(savedInstanceState, R.layout.activity_user_updates);
		// One task instance serves every later load: creation, refresh, return from settings and
		// the follow toggle.
		loadPageUserDetailInfoTask = new LoadUserDetailInfoTask(httpHelper, fileHelper, jacksonMapper, userService);
		// The force flag is false only on the login user's own page; every other page asks the
		// task to load from the network.
		loadPageUserDetailInfo(!isLoginUser());
	}

	private void loadPageUserDetailInfo(boolean forceFromNet) {
		loadPageUserDetailInfoTask.execute(this, screenName, forceFromNet, 
			new LoadUserDetailInfoTask.LoadCallback() {
				@Override
				protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
					pageUserDetailInfo = userDetailInfo;
					// The last argument tells the header whether this is the login user's page;
					// only other users' pages go on to initNotOwnPageViews.
					if (isLoginUser()) {
						listViewHeader.displayUserInfo(context, imageLoader, userDetailInfo, true);
					} else {
						listViewHeader.displayUserInfo(context, imageLoader, userDetailInfo, false);
						initNotOwnPageViews(userDetailInfo);
					}
				}
			}, false
		);
	}
	
	/**
	 * Hook for pages that are not the login user's; it does nothing here.
	 */
	protected void initNotOwnPageViews(UserDetailInfo userDetailInfo) {}
	
	@Override
	public void updateSkins(ThemeMode themeMode) {
		listViewHeader.updateSkins(themeMode);
		super.updateSkins(themeMode);
	}
	
	@Override
	protected void onResume() {
		// The follow badge exists only on the login user's page, and it is recomputed on each
		// resume so a count reset elsewhere shows up.
		if (isLoginUser()) {
			updateNewFollowNotificationCount();
		}
		super.onResume();
	}
	
	protected void updateNewFollowNotificationCount() {
		int newFollowCount = ((AbsMainApplication)getApplication()).getUnreadNotificationCount().getNumFollowNotification();
		// A nonzero count moves the badge's right margin to 5/16 of the screen width, in integer
		// pixels; for example 1080 px gives 5400 / 16 = 337. A zero count leaves the margin as it
		// was, and setViewNum still receives the zero.
		if (newFollowCount != 0) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) listViewHeader.getFollowNotificationCountView().getLayoutParams();
			lp.rightMargin = displayMetrics.widthPixels * 5 / 16;
		}
		Utils.setViewNum(listViewHeader.getFollowNotificationCountView(), newFollowCount);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			// 如果从设置界面回来 刷新页面
			if (requestCode == R.id.request_code_account_setting_activity) {
				String loginScreenName = userService.getLoginUserInfo().getUser().getScreenName();
				// If the name is unchanged, the same page reloads its info from the network.
				if (screenName.equals(loginScreenName)) {
					loadPageUserDetailInfo(true);
				} else {
					// The screen name was changed there; the page and its updates are looked up by
					// it, so the page opens again under the new name.
					finish();
					startFrom(this, loginScreenName);
				}
			}
		}
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		listViewHeader = createHeaderView();
		// The header is added to updateListView, so it scrolls with the updates.
		updateListView.addHeaderView(listViewHeader);
	}

	protected abstract BaseUserListViewHeader createHeaderView();
	
	@Override
	protected void refreshPage() {
		// Reloads the user info from the network, then lets the superclass refresh the updates
		// list.
		loadPageUserDetailInfo(true);
		super.refreshPage();
	}
	
	public void clickOnButton(View v) {
		if (isLoginUser()) {
			// The request code is the one onActivityResult checks when settings returns.
			Utils.startActivityForResult(this, R.string.uri_account_setting_component, null, R.id.request_code_account_setting_activity);
		} else {
			// The network call runs off the UI thread, and the current following flag decides
			// between the delete and add endpoints for the user named in "u".
			new QualetoAsyncTask<Void>(BaseUserActivity.this) {
				@Override
				public Void call() throws Exception {
					Map<String, Object> httpParams = new HashMap<String, Object>();
					httpParams.put("u", pageUserDetailInfo.getUser().getName());
					if (pageUserDetailInfo.getFollowing()) {
						httpHelper.post("user/follow/delete", httpParams);
					} else {
						httpHelper.post("user/follow/add", httpParams);
					}
					return null;
				}
				
				@Override
				protected void onSuccess(Void t) throws Exception {
					// The local flag is flipped and the button redrawn right away, then the detail
					// info is fetched again from the network.
					pageUserDetailInfo.setFollowing(!pageUserDetailInfo.getFollowing());
					listViewHeader.updateRelationButton(pageUserDetailInfo.getFollowing());
					loadPageUserDetailInfo(true);
				}
			}.execute();
		}
	}

	public void clickOnNumLike(View v) {
		BaseUserLikeItemsActivity.startFrom(this, screenName);
	}
	
	public void clickOnNumFollowings(View v) {
		startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType.FOLLOWINGS);
	}
	
	public void clickOnNumFans(View v) {
		startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType.FANS);
		
		// Opening the fans list from the login user's page resets the unread follow count to zero
		// and asks the subclass to redraw its counts.
		if (isLoginUser()) {
			((AbsMainApplication)getApplication()).getUnreadNotificationCount().setNumFollowNotification(0);
			updateNotificationCount();
		}
	}
	
	public void clickOnLikedComments(View v) {
		BaseLikedCommentsActivity.startFrom(this, screenName);
	}
	
	private void startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType userPageRelationType) {
		// The user name comes from the loaded info, so nothing opens before the first load
		// succeeds.
		if (pageUserDetailInfo == null)
			return;
		String userName = pageUserDetailInfo.getUser().getName();
		Bundle bundle = new Bundle();
		bundle.putString(BaseUserRelationActicity.EXTRA_USER_NAME, userName);
		bundle.putSerializable(BaseUserRelationActicity.EXTRA_USER_PAGE_RELATION_TYPE, userPageRelationType);
		Utils.startActivity(this, R.string.uri_user_relation_component, bundle);
	}
	
	@Override
	public void clickOnUser(View v) {}
	
	public void clickGoToWeibo(View v) {
		// The view carries two strings, one under user_info_tag and one as its default tag, and
		// both are passed to the web view page.
		BaseWebViewActivity.startFrom(this, (String)v.getTag(R.id.user_info_tag), (String)v.getTag());
	}
	
	/**
	 * Opens the page with UserUpdateType.UPDATE as the update type.
	 */
	public static void startFrom(Context context, String screenName) {
		startFrom(context, screenName, UserUpdateType.UPDATE);
	}
	
	public static Bundle createBundle(String screenName) {
		return createBundle(screenName, UserUpdateType.UPDATE);
	}
	
	public void clickOnComment(View view) {
		// The handler is created on the first comment click and reused after that.
		if (commentHandler == null)
			commentHandler = getCommentHandler();
		commentHandler.clickOnComment(view, imageLoader.themeMode());
	}
	
	protected abstract BaseCommentHandler getCommentHandler();
	
	protected abstract void updateNotificationCount();
	
}
