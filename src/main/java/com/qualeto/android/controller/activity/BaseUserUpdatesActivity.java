/*
 * Base screen that lists one type of a user's updates in a pull-to-refresh list. onLaunch reads
 * the screen name and update type from the extras or saved state, using the login user's name when
 * none was given. It then builds the views and the subclass's adapter. For the login user it first
 * shows updates read from a file, and for anyone else it starts a network refresh at once. Refresh
 * and load-more gestures all run the one LoadUserUpdatesTask built in onLaunch, so the list,
 * adapter and task fields are only usable after onLaunch has run.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.LoadUserUpdatesTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

import roboguice.util.SafeAsyncTask;

public abstract class BaseUserUpdatesActivity extends LoginAccessActivity {
	private static final Logger logger = new Logger(BaseUserUpdatesActivity.class);
	private static final String EXTRA_SCREEN_NAME = "screenName";
	private static final String EXTRA_USER_UPDATE_TYPE = "userUpdateType";

	@Inject
	private ContextToast contextToast;

	@Inject
	private ArticlePageFactory articlePageFactory;

	@Inject
	private NetworkHelper networkHelper;

	@Inject
	private ActivityService activityService;

	@Inject
	protected LoadUserDetailInfoTask loadLoginUserDetailInfo;

	protected String screenName;
	private UserUpdateType userUpdateType;

	protected LoadUserUpdatesTask loadUserUpdatesTask;
	protected BaseUpdateEntriesAdapter updateEntriesAdapter;

	protected XListView updateListView;

	@Inject
	protected FileHelper fileHelper;

	/**
	 * The layout passed as contentView must contain R.id.user_updates and R.id.container, because
	 * initViews and updateSkins look both up. When no screen name was passed, the name is read
	 * from the login user info, which must exist at that point.
	 */
	protected void onLaunch(Bundle savedInstanceState, int contentView) {
		setContentView(contentView);
		Bundle bundle = getExtras(savedInstanceState);
		screenName = bundle.getString(EXTRA_SCREEN_NAME);
		if (screenName == null) {
			screenName = userService.getLoginUserInfo().getUser().getScreenName();
		}
		userUpdateType = (UserUpdateType) bundle.getSerializable(EXTRA_USER_UPDATE_TYPE);

		activityService.add(this, false);

		initViews();

		// The adapter is created after initViews because setAdapter needs updateListView to be
		// assigned already.
		updateEntriesAdapter = createUpdateEntriesAdapter();
		updateListView.setAdapter(updateEntriesAdapter);

		// The task is built once and reused for every refresh and load-more. The load mode it last
		// ran with decides in onSuccess whether the adapter is attached again.
		loadUserUpdatesTask = new LoadUserUpdatesTask(this, updateListView, isLoginUser(), screenName,
				userUpdateType) {
			@Override
			protected void onSuccess(JsonNode data) throws Exception {
				super.onSuccess(data);

				// After any load other than load-more, the adapter is set on the list again so the
				// list rebinds to the replaced data. After a load-more the existing binding is
				// kept.
				if (loadMode != LoadMode.LOADMORE) {
					BaseUserUpdatesActivity.this.updateListView.setAdapter(updateEntriesAdapter);
				}
			}
		};

		updateListView.showLoadingState();
		// For the login user, the file named by the task is read on a background thread first, so
		// saved updates can be shown without a network round trip.
		if (isLoginUser()) {
			new SafeAsyncTask<BaseUpdateEntriesAdapter.UpdatesData>() {
				@Override
				public BaseUpdateEntriesAdapter.UpdatesData call() throws Exception {
					return fileHelper.read(loadUserUpdatesTask.getFilename(), BaseUpdateEntriesAdapter.UpdatesData.class);
				}

				@Override
				protected void onSuccess(BaseUpdateEntriesAdapter.UpdatesData updatesData) throws Exception {
					// An empty saved list falls through to a network refresh. Otherwise the saved
					// data fills the adapter, load-more is enabled only when a max action time was
					// saved, and the shown refresh time is the file's last-modified time.
					if (!updatesData.getUpdateEntries().isEmpty()) {
						updateEntriesAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
						updateEntriesAdapter.setUpdatesData(updatesData);
						updateListView.enableLoadMore(updatesData.getMaxActionTimeInMs() != null);
						updateListView.onRefreshComplete();
						updateListView.setRefreshTime(fileHelper.getFileLastModifiedTime(loadUserUpdatesTask.getFilename(), true));
					} else {
						loadUserUpdatesTask.execute(LoadMode.REFRESH);
					}
				}

				@Override
				protected void onException(Exception e) throws RuntimeException {
					logger.e(e);
					contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
				}
			}.execute();
		} else {
			loadUserUpdatesTask.execute(LoadMode.REFRESH);
		}
	}

	protected abstract BaseUpdateEntriesAdapter createUpdateEntriesAdapter();

	protected abstract void initTopBar();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both values are saved under the same keys onLaunch reads through getExtras, so a
		// recreated screen shows the same user and update type.
		outState.putString(EXTRA_SCREEN_NAME, screenName);
		outState.putSerializable(EXTRA_USER_UPDATE_TYPE, userUpdateType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		activityService.remove(this);
		super.onDestroy();
	}

	@Override
	public void updateSkins(ThemeMode target) {
		SkinUtil.updateViewBackgroundResource(findViewById(R.id.container), R.color.list_bg_color, R.color.color_6,
				target);
		updateListView.updateSkins(target);
		updateEntriesAdapter.notifyDataSetChanged();
	}

	protected void initViews() {
		// The top bar is set up before the list is looked up and given its refresh and load-more
		// listeners.
		initTopBar();

		updateListView = (XListView) findViewById(R.id.user_updates);
		updateListView.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshPage();
			}
		});
		updateListView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadUserUpdatesTask.execute(LoadMode.LOADMORE);
			}
		});
	}

	protected void refreshPage() {
		loadUserUpdatesTask.execute(LoadMode.REFRESH);
	}

	protected boolean isLoginUser() {
		// A page resumed after its session was lost (the user backed out of login) has no login user.
		return userService.isLoggedIn() && screenName.equals(userService.getLoginUserInfo().getUser().getScreenName());
	}

	public void viewFullArticle(View v) {
		// The clicked view's tag must hold the Integer position of its entry in the adapter. The
		// article is loaded through the page factory before the article screen is started from the
		// root activity.
		ArticleInfo articleInfo = new ArticleInfo(updateEntriesAdapter.getItem((Integer) v.getTag()).getItem());
		articlePageFactory.get().load(articleInfo);
		Intent intent = BaseArticleActivity.createDefaultIntent(activityService.getRootActivity(), articleInfo);
		startActivity(intent);
	}

	protected static void startFrom(Context fromContext, String screenName, UserUpdateType userUpdateType) {
		// The update type's URI picks the screen to open, and the bundle carries the keys onLaunch
		// reads.
		Utils.startActivity(fromContext, userUpdateType.getUri(), createBundle(screenName, userUpdateType));
	}

	public static Bundle createBundle(String screenName, UserUpdateType userUpdateType) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_SCREEN_NAME, screenName);
		bundle.putSerializable(EXTRA_USER_UPDATE_TYPE, userUpdateType);
		return bundle;
	}

	public abstract void clickOnUser(View v);
}
