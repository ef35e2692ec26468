/*
 * Lists the users who liked an item or a comment, picked by the UserListIdType extra, for the id
 * given in the extras. The id and type are read on create and saved again under the same keys. One
 * LoadUsersTask loads the first page at creation and each next page on load-more. A forced run
 * replaces the adapter's users and any other run appends to them. Pull-to-refresh is off, and
 * load-more stays on while the next page number differs from the server's page count.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UserListAdapter;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseUserListActivity extends LoginAccessActivity {
	
	private static final String EXTRA_ID = "id";
	
	private static final String EXTRA_USER_LIST_ID_TYPE = "userListIdType";

	protected UserListIdType userListIdType;
	
	@Inject
	private UserService userService;
	
	@Inject
	private ImageLoader imageLoader;
	
	private UserListAdapter adapter;
	
	private XListView listView;
	
	private LoadUsersTask loadUsersTask;
	
	private String id;
	
	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		// The id and type must be present under the keys written by startFrom and
		// onSaveInstanceState.
		Bundle data = getExtras(savedInstanceState);
		
		id = data.getString(EXTRA_ID);
		userListIdType = (UserListIdType)data.getSerializable(EXTRA_USER_LIST_ID_TYPE);
		
		setContentView(R.layout.activity_xlist);
		
		listView = (XListView)findViewById(R.id.list_view);
		
		initTopBar();
		initListView();
		
		// The same task object handles the first load and every load-more; true marks the first
		// load as forced.
		loadUsersTask = new LoadUsersTask(this);
		loadUsersTask.execute(true);
		
		listView.enablePullRefresh(false);
	}
	
	protected abstract void initTopBar();
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_ID, id);
		outState.putSerializable(EXTRA_USER_LIST_ID_TYPE, userListIdType);
		super.onSaveInstanceState(outState);
	}
	
	private void initListView() {
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// A load-more run is not forced, so it sends nextPageNumber.
				loadUsersTask.execute(false);
			}
		});
		
		// The adapter is built for the LIKER layout and is given the login user.
		adapter = new UserListAdapter(this, UserListAdapter.UserListType.LIKER, userService.getLoginUserInfo().getUser(), imageLoader);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void updateSkins(ThemeMode themeMode) {
		// The background is color_6 in any theme mode; only the list reacts to themeMode.
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		listView.updateSkins(themeMode);
	}
	
	public static void startFrom(Context context, String id, UserListIdType userListIdType) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_ID, id);
		bundle.putSerializable(EXTRA_USER_LIST_ID_TYPE, userListIdType);
		Utils.startActivity(context, R.string.uri_user_list_component, bundle);
	}
	
	public void clickOnUser(View v) {
		BaseUserActivity.startFrom(this, (String) v.getTag());
	}
	
	private class LoadUsersTask extends ProgressWithLoginAccessTask<List<MobileUserInfo>> {
		@Inject
		private HttpHelper httpHelper;
		
		@Inject
		private JacksonMapper jacksonMapper;
		
		/**
		 * Set by execute(boolean) just before each run and read by both call and onSuccess.
		 */
		private boolean forceUpdate;
		
		private int nextPageNumber;
		
		private int pageCount;
		
		protected LoadUsersTask(Context context) {
			super(context);
		}
		
		@Override
		public List<MobileUserInfo> call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("id", id);
			// A forced load sends no page number, and later loads send the one computed from the
			// previous response.
			if (!forceUpdate) {
				params.put("p", nextPageNumber);
			}
			// ITEM_ID selects the item-likes endpoint, and any other type selects the
			// comment-likes endpoint.
			JsonNode jsonNode = httpHelper.get(userListIdType == UserListIdType.ITEM_ID ? "item/like/users" : "comment/like/users", params);
			// The next page is the server's pageNumber plus one; for example page 2 with pageCount
			// 3 gives 3, which equals pageCount, so onFinally disables load-more.
			nextPageNumber = jacksonMapper.fromJson(jsonNode, Integer.class, "pageNumber") + 1;
			pageCount = jacksonMapper.fromJson(jsonNode, Integer.class, "pageCount");
			return jacksonMapper.fromJson(jsonNode, new TypeReference<ArrayList<MobileUserInfo>>() {}, "userInfos");
		}
		
		@Override
		protected void onSuccess(List<MobileUserInfo> t) throws Exception {
			// A forced run replaces the list and a load-more run appends.
			if (forceUpdate) {
				adapter.setUsers(t);
			} else {
				adapter.addUsers(t);
			}
		}
		
		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// Any failure ends in a short toast; if the request itself throws, nextPageNumber is
			// unchanged, so the next load-more asks for the same page.
			contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
		}
		
		@Override
		protected void onFinally() throws RuntimeException {
			super.onFinally();
			// A load-more left open would keep the next one from starting.
			listView.onLoadMoreComplete();
			listView.enableLoadMore(nextPageNumber != pageCount);
		}
		
		public void execute(boolean forceUpdate) {
			// The flag is stored before execute because call and onSuccess read it later.
			this.forceUpdate = forceUpdate;
			execute();
		}
		
	}
	
}
