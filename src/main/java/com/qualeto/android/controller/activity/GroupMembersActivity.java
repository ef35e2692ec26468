/*
 * Shows the members of one group in a paged list. The group id and name come from the intent
 * extras or the saved state, and the list starts with an empty, mutable user list. LoadMembersTask
 * then fills it: a refresh replaces the users and a later page is added to them.
 * onSaveInstanceState writes the id and name back under the same keys startFrom uses, so a
 * recreated screen reads them the same way. Tapping a user opens that user's page.
 */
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
import com.qualeto.android.controller.task.PagedLoadTask;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * The members of a group, page by page. Tapping a member opens the member's page.
 */
public class GroupMembersActivity extends LoginAccessActivity {

	/**
	 * Path of the member request; the group id is its only parameter.
	 */
	private static final String URL_GROUP_MEMBERS = "discuss/group/members";

	private static final String EXTRA_GROUP_NAME = "groupName";

	/**
	 * JSON field holding the user array; getPage and the mapper both get this name.
	 */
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
		// getExtras is given the saved state, so a recreated screen reads the values stored in
		// onSaveInstanceState, not only the intent's.
		Bundle extras = getExtras(savedInstanceState);
		groupId = extras.getString(AppConstants.EXTRA_GROUP_ID);
		groupName = extras.getString(EXTRA_GROUP_NAME);

		setContentView(R.layout.activity_discuss_list);
		// A missing name puts an empty string into the title rather than the text "null".
		topBar.setTitle(getString(R.string.group_members, groupName == null ? "" : groupName));
		listView = (XListView) findViewById(R.id.list_view);
		emptyContent = (TextView) findViewById(R.id.empty_content);
		emptyContent.setText(R.string.no_group_members);

		adapter = new GroupMembersAdapter(this, imageLoader);
		// addUsers appends to this list, so it must be mutable.
		adapter.setUsers(new ArrayList<MobileUser>());
		listView.setAdapter(adapter);

		// The task is bound to this list view and is created before the first pull refresh is
		// triggered on it.
		loadMembersTask = new LoadMembersTask(this, listView);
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
		// A view without a screen-name tag does nothing.
		String screenName = (String) view.getTag();
		if (screenName != null) {
			UserActivity.startFrom(this, screenName);
		}
	}

	private class LoadMembersTask extends PagedLoadTask<List<MobileUser>> {
		@Inject
		private JacksonMapper jacksonMapper;

		protected LoadMembersTask(Context context, XListView listView) {
			super(context, listView);
		}

		@Override
		public List<MobileUser> call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(AppConstants.EXTRA_GROUP_ID, groupId);
			// The same field name goes to getPage and to the mapper, which turns that array into a
			// list of users.
			JsonNode node = getPage(URL_GROUP_MEMBERS, params, FIELD_USERS);
			return jacksonMapper.fromJson(node, new TypeReference<ArrayList<MobileUser>>() {
			}, FIELD_USERS);
		}

		@Override
		protected void onSuccess(List<MobileUser> users) throws Exception {
			// On a forced update the page replaces all listed users; any other page is appended,
			// so a refresh does not list users twice.
			if (forceUpdate) {
				adapter.setUsers(users);
			} else {
				adapter.addUsers(users);
			}
			// The empty text shows only when no user is listed after the merge, e.g. a refresh
			// that returns zero users.
			emptyContent.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// A failed load only shows a short toast; the users already listed stay.
			contextToast.show(R.string.load_group_members_error, Toast.LENGTH_SHORT);
		}
	}
}
