package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.adapter.GroupMembersAdapter;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * The members of a group, page by page. Tapping a member opens the member's page.
 */
public class GroupMembersActivity extends LoginAccessActivity {

	private static final String URL_GROUP_MEMBERS = "discuss/group/members";

	private static final String EXTRA_GROUP_NAME = "groupName";

	private static final String FIELD_USERS = "users";

	@Inject
	private TopBar topBar;

	@Inject
	private ImageLoader imageLoader;

	private String groupId;

	private String groupName;

	private XListView listView;

	private TextView emptyContent;

	private GroupMembersAdapter adapter;

	private LoadMembersTask loadMembersTask;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		Bundle extras = getExtras(savedInstanceState);
		groupId = extras.getString(AppConstants.EXTRA_GROUP_ID);
		groupName = extras.getString(EXTRA_GROUP_NAME);

		setContentView(R.layout.activity_discuss_list);
		topBar.setTitle(getString(R.string.group_members, groupName == null ? "" : groupName));
		listView = (XListView) findViewById(R.id.list_view);
		emptyContent = (TextView) findViewById(R.id.empty_content);
		emptyContent.setText(R.string.no_group_members);

		adapter = new GroupMembersAdapter(this, imageLoader);
		// addUsers appends to this list, so it must be mutable.
		adapter.setUsers(new ArrayList<MobileUser>());
		listView.setAdapter(adapter);
		listView.enableLoadMore(false);
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadMembersTask.execute(true);
			}
		});
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadMembersTask.execute(false);
			}
		});

		loadMembersTask = new LoadMembersTask(this);
		listView.fakePullRefresh();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(AppConstants.EXTRA_GROUP_ID, groupId);
		outState.putString(EXTRA_GROUP_NAME, groupName);
		super.onSaveInstanceState(outState);
	}

	public static void startFrom(Context context, String groupId, String groupName) {
		Intent intent = new Intent(context, GroupMembersActivity.class);
		intent.putExtra(AppConstants.EXTRA_GROUP_ID, groupId);
		intent.putExtra(EXTRA_GROUP_NAME, groupName);
		context.startActivity(intent);
	}

	/**
	 * A member's row or avatar was tapped; it carries the screen name.
	 */
	public void clickOnUser(View view) {
		String screenName = (String) view.getTag();
		if (screenName != null) {
			UserActivity.startFrom(this, screenName);
		}
	}

	private class LoadMembersTask extends QualetoAsyncTask<List<MobileUser>> {
		@Inject
		private HttpHelper httpHelper;

		@Inject
		private JacksonMapper jacksonMapper;

		private boolean forceUpdate;

		private int nextPageNum;

		private int pageCount;

		protected LoadMembersTask(Context context) {
			super(context);
		}

		@Override
		public List<MobileUser> call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(AppConstants.EXTRA_GROUP_ID, groupId);
			params.put("p", forceUpdate ? 0 : nextPageNum);
			JsonNode node = httpHelper.get(URL_GROUP_MEMBERS, params, Arrays.asList(FIELD_USERS,
					AppConstants.FILED_PAGE_COUNT, AppConstants.FILED_PAGE_NUM));
			nextPageNum = node.get(AppConstants.FILED_PAGE_NUM).asInt() + 1;
			pageCount = node.get(AppConstants.FILED_PAGE_COUNT).asInt();
			return jacksonMapper.fromJson(node, new TypeReference<ArrayList<MobileUser>>() {
			}, FIELD_USERS);
		}

		@Override
		protected void onSuccess(List<MobileUser> users) throws Exception {
			if (forceUpdate) {
				adapter.setUsers(users);
			} else {
				adapter.addUsers(users);
			}
			emptyContent.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.load_group_members_error, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onFinally() throws RuntimeException {
			super.onFinally();
			if (forceUpdate) {
				listView.onRefreshComplete();
			} else {
				listView.onLoadMoreComplete();
			}
			listView.enableLoadMore(nextPageNum < pageCount);
		}

		public void execute(boolean forceUpdate) {
			this.forceUpdate = forceUpdate;
			execute();
		}
	}
}
