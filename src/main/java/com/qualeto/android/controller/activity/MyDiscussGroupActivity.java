/*
 * Lists the groups in the login user's profile. A LoadUserDetailInfoTask loads the profile, and
 * its group list fills the small adapter defined here; the empty hint follows the adapter's count.
 * Pull refresh and load-more are switched off, so the list is filled once per creation. Each row
 * carries its group as its tag, and clickOnGroup reads that tag to open GroupMembersActivity with
 * the group's id and name.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUserGroup;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups the login user is a member of, as the user's profile lists them. Tapping a group
 * opens its members. Once the groups are loaded the screen answers RESULT_OK, so the discussion
 * menu reloads what it shows.
 */
public class MyDiscussGroupActivity extends LoginAccessActivity {

	@Inject
	private TopBar topBar;

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private FileHelper fileHelper;

	@Inject
	private JacksonMapper jacksonMapper;

	private TextView emptyContent;

	private GroupsAdapter adapter;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_discuss_list);
		topBar.setTitle(R.string.my_discuss_groups);
		XListView listView = (XListView) findViewById(R.id.list_view);
		// No paging or refreshing here: the single profile load supplies the whole list.
		listView.enablePullRefresh(false);
		listView.enableLoadMore(false);
		emptyContent = (TextView) findViewById(R.id.empty_content);
		emptyContent.setText(R.string.no_discuss_groups);
		adapter = new GroupsAdapter(this);
		listView.setAdapter(adapter);

		// A task of this screen's own, so a profile load of another screen is not cancelled.
		new LoadUserDetailInfoTask(httpHelper, fileHelper, jacksonMapper, userService).execute(this,
				true, new LoadUserDetailInfoTask.LoadCallback() {
					@Override
					protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
						List<MobileUserGroup> groups = userDetailInfo.getGroups();
						// A profile without groups becomes an empty list, so getCount never meets
						// null.
						adapter.setGroups(groups == null ? new ArrayList<MobileUserGroup>() : groups);
						emptyContent.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
						// RESULT_OK is set only after a successful load; a failed load leaves the
						// result as it was.
						setResult(RESULT_OK);
					}
				});
	}

	/**
	 * A group row was tapped; it carries the group.
	 */
	public void clickOnGroup(View view) {
		// The tag is the group that getView put on the row; an untagged view is ignored.
		MobileUserGroup group = (MobileUserGroup) view.getTag();
		if (group != null) {
			GroupMembersActivity.startFrom(this, group.getId(), group.getName());
		}
	}

	private static class GroupsAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		/**
		 * Starts empty, so getCount and getView work before the profile arrives.
		 */
		private List<MobileUserGroup> groups = new ArrayList<MobileUserGroup>();

		private GroupsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		private void setGroups(List<MobileUserGroup> groups) {
			// The given list is kept as is, not copied; notifyDataSetChanged makes the list view
			// read it again.
			this.groups = groups;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public MobileUserGroup getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; a new row is inflated only when none is given.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.discuss_group_item, parent, false);
			}
			MobileUserGroup group = getItem(position);
			((TextView) convertView.findViewById(R.id.group_name)).setText(group.getName());
			// Storing the group on the row lets clickOnGroup read it back without a position
			// lookup.
			convertView.setTag(group);
			return convertView;
		}
	}
}
