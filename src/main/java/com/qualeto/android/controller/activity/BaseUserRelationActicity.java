/*
 * Shows the followings or the fans of a named user, with the list type and the user name read from
 * the extras or the saved state. One LoadUserRelationsTask pages through the list. Pull-to-refresh
 * restarts it at page 0, and load-more asks for its current page number. A non-empty first page is
 * written to a file per user and list type, and that file is read back when a first-page request
 * fails. Each row's follow button runs a ChangeRelationTask that updates the adapter when it
 * finishes.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UserListAdapter;
import com.qualeto.android.controller.task.ChangeRelationTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseUserRelationActicity extends LoginAccessActivity {
	
	@Inject
	private JacksonMapper jacksonMapper;
	
	@Inject
	private FileHelper fileHelper;
	
	public static final String EXTRA_USER_PAGE_RELATION_TYPE = "type";
	
	public static final String EXTRA_USER_NAME = "userName";
	
	protected UserPageRelationType userPageRelationType;
	
	@Inject
	private HttpHelper httpHelper;
	
	@Inject
	private ImageLoader imageLoader;
	
	/**
	 * Filled before initTopBar runs, so the title strings are ready for the subclass there.
	 */
	protected Map<UserPageRelationType, String> userPageRelationTypeNameMap;
	
	private UserListAdapter adapter;
	
	private XListView listView;
	
	private TextView emptyView;
	
	private LoadUserRelationsTask loadUserRelationTask;
	
	private String userName;
	
	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_xlist);
		listView = (XListView) findViewById(R.id.list_view);
		emptyView = (TextView) findViewById(R.id.empty_content);
		
		Bundle data = getExtras(savedInstanceState);
		
		userPageRelationType = (UserPageRelationType) data.getSerializable(EXTRA_USER_PAGE_RELATION_TYPE);
		userName = data.getString(EXTRA_USER_NAME);
		
		// The anonymous HashMap subclass fills itself in an instance initializer; HashMap is
		// Serializable, hence the serialVersionUID.
		userPageRelationTypeNameMap = new HashMap<BaseUserRelationActicity.UserPageRelationType, String>() {
			private static final long serialVersionUID = -8376610633243120785L;
		{
			put(UserPageRelationType.FOLLOWINGS, getString(R.string.user_followings));
			put(UserPageRelationType.FANS, getString(R.string.user_fans));
		}
		};
		
		initTopBar();
		initListView();
		
		loadUserRelationTask = new LoadUserRelationsTask(BaseUserRelationActicity.this);
		
		// The task's page number starts at 0, so this first run loads and caches page 0.
		listView.showLoadingState();
		loadUserRelationTask.execute();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(EXTRA_USER_PAGE_RELATION_TYPE, userPageRelationType);
		outState.putString(EXTRA_USER_NAME, userName);
		super.onSaveInstanceState(outState);
	}
	
	protected abstract void initTopBar();
	
	private void initListView() {
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh resets the page to 0, so the result replaces the list and the cache
				// file is rewritten.
				loadUserRelationTask.execute(0);
			}
		});
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Load-more uses the page number as left by the previous onFinally.
				loadUserRelationTask.execute();
			}
		});
		
		adapter = new UserListAdapter(this, UserListAdapter.UserListType.RELATION, userService.getLoginUserInfo().getUser(), imageLoader);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void updateSkins(ThemeMode themeMode) {
		super.updateSkins(themeMode);
		listView.updateSkins(themeMode);
		// The DAY theme uses list_bg_color and every other mode uses color_6.
		findViewById(R.id.container).setBackgroundResource(themeMode == ThemeMode.DAY ? R.color.list_bg_color : R.color.color_6);
	}
	
	public enum UserPageRelationType {
		FOLLOWINGS, FANS;
	}
	
	public void clickOnFollow(View v) {
		// The row carries its MobileUser as the default tag and the current follow flag under
		// user_info_tag; the task receives the name and flag and then calls updateAdapter.
		final MobileUser user = (MobileUser) v.getTag();
		new ChangeRelationTask(BaseUserRelationActicity.this) {
			@Override
			protected void updateAdapter() {
				adapter.updateFollowed(user);
			}
		}.execute(user.getName(), (Boolean)v.getTag(R.id.user_info_tag));
	}
	
	public void clickOnUser(View v) {
		BaseUserActivity.startFrom(this, (String) v.getTag());
	}
	
	protected class LoadUserRelationsTask extends QualetoAsyncTask<List<MobileUserInfo>> {
		/**
		 * Kept between runs; it is the page the next run requests and is advanced only by
		 * onFinally.
		 */
		private int pageNumber;
		private int pageCount;
		/**
		 * Set only in onSuccess and cleared at the end of onFinally, so onFinally can tell whether
		 * this run succeeded.
		 */
		private boolean loaded;
		
		protected LoadUserRelationsTask(Context context) {
			super(context);
		}
		
		@Override
		public List<MobileUserInfo> call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("u", userName);
			params.put("p", pageNumber);
			if (userPageRelationType == UserPageRelationType.FOLLOWINGS) {
				// Each list type has its own endpoint and its own cache file prefix.
				return getUserRelations("user/list/followings", params, USER_FOLLOWING_FILENAME);
			} else {
				return getUserRelations("user/list/fans/v2", params, USER_FANS_FILENAME);
			}
		}

		private List<MobileUserInfo> getUserRelations(String path, Map<String, Object> params, String filename)
				throws JacksonMapper.JacksonException, IOException {
			JsonNode jsonNode;
			try {
				jsonNode = httpHelper.get(path, params);
				// pageCount changes only on a network success; when page 0 comes from the file it
				// keeps its old value, 0 at first, and then 0 + 1 != 0 leaves load-more on.
				pageCount = jacksonMapper.fromJson(jsonNode, Integer.class, "pageCount");
				return jacksonMapper.fromJson(jsonNode, new TypeReference<ArrayList<MobileUserInfo>>() {}, "userRelations");
			} catch (Exception e) {
				logger.e(e);
				// Only the first page is cached, so a later page has nothing to fall back to.
				if (pageNumber != 0) throw e;
				// Appending the user name gives each user a separate cache file per list type.
				return fileHelper.read(filename + userName, 
						new TypeReference<ArrayList<MobileUserInfo>>() {});
			}
		}

		@Override
		protected void onSuccess(List<MobileUserInfo> relations) throws Exception {
			loaded = true;
			//将第一页数据本地化
			if (!relations.isEmpty() && pageNumber == 0) {
				if (userPageRelationType == UserPageRelationType.FOLLOWINGS) {
					fileHelper.write(relations, USER_FOLLOWING_FILENAME + userName);
				} else {
					fileHelper.write(relations, USER_FANS_FILENAME + userName);
				}
			}
			// Page 0 replaces the adapter's users and later pages append to them.
			if (pageNumber == 0) {
				adapter.setUsers(relations);
			} else {
				adapter.addUsers(relations);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// pageNumber is still the page just requested here, because the increment happens
			// further down.
			if (pageNumber > 0) {
				listView.onLoadMoreComplete();
			} else {
				listView.onRefreshComplete();
				listView.setSelection(0);
				// The empty view is re-evaluated only after a page-0 run.
				emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
			}
			// This is checked before the increment; for example, on page 1 of 2, 1 + 1 == 2
			// disables load-more. A page that failed keeps it on, to be asked for again.
			listView.enableLoadMore(!loaded || pageNumber + 1 != pageCount);
			// Only a loaded page advances; after a failure the next load-more asks for the same page.
			if (loaded) pageNumber++;
			// Cleared so the next run starts as not loaded.
			loaded = false;
		}
		
		public void execute(int pageNumber) {
			// Load-more calls the plain execute, which keeps the current pageNumber.
			this.pageNumber = pageNumber;
			execute();
		}
		
		/**
		 * Prefixes for the cache files; the user name is appended to each.
		 */
		private static final String USER_FOLLOWING_FILENAME = "user_following_info";
		private static final String USER_FANS_FILENAME = "user_fans_info";
	}
	
}
