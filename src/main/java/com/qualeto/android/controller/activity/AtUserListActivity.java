/*
 * Fills a plain string list with the screen names of everyone the login user follows, fetched page
 * by page off the UI thread by LoadFollowingsTask. A tapped name is sent back with RESULT_OK and
 * the screen finishes. The adapter starts empty and receives all the names at once, after the last
 * page has arrived.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * The @-user picker of the comment and share editors: lists the users the login user follows and
 * answers with the picked one's screen name (EditActivity.EXTRA_AT_SCREEN_NAME).
 */
public class AtUserListActivity extends LoginAccessActivity {
	@Inject
	private TopBar topBar;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;

	private ArrayAdapter<String> adapter;
	private TextView emptyHint;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_at_user_list);
		topBar.setTitle(R.string.select_at_user);
		emptyHint = (TextView) findViewById(R.id.empty_at_user);
		ListView listView = (ListView) findViewById(R.id.at_user_list);
		// Backed by an empty growable list, so addAll in onSuccess can fill it.
		adapter = new ArrayAdapter<String>(this, R.layout.at_user_list_item, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The list has no header rows, so the position indexes the adapter directly.
				data.putExtra(EditActivity.EXTRA_AT_SCREEN_NAME, adapter.getItem(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		new LoadFollowingsTask(this).execute();
	}

	/**
	 * Every page of the login user's followings.
	 */
	private class LoadFollowingsTask extends QualetoAsyncTask<List<String>> {

		protected LoadFollowingsTask(Context context) {
			super(context);
		}

		@Override
		public List<String> call() throws Exception {
			List<String> screenNames = new ArrayList<String>();
			int pageCount = 1;
			// pageCount starts at 1 so that page 0 is always requested; each response then
			// replaces it with the server's count, e.g. a count of 3 fetches pages 0, 1 and 2, and
			// a count of 0 or 1 stops after the first.
			for (int page = 0; page < pageCount; page++) {
				Map<String, Object> params = new HashMap<String, Object>();
				// The user is identified by account name, while the names collected are screen
				// names.
				params.put("u", userService.getLoginUserInfo().getUser().getName());
				params.put("p", page);
				JsonNode node = httpHelper.get("user/list/followings", params);
				pageCount = jacksonMapper.fromJson(node, Integer.class, "pageCount");
				for (MobileUserInfo info : jacksonMapper.fromJson(node,
						new TypeReference<ArrayList<MobileUserInfo>>() {}, "userRelations")) {
					screenNames.add(info.getUser().getScreenName());
				}
			}
			return screenNames;
		}

		@Override
		protected void onSuccess(List<String> screenNames) throws Exception {
			adapter.addAll(screenNames);
			// The hint appears only when the user follows nobody.
			emptyHint.setVisibility(screenNames.isEmpty() ? View.VISIBLE : View.GONE);
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// A failure on any page drops the names already gathered and leaves the list empty.
			contextToast.show(R.string.toast_load_at_users_error, Toast.LENGTH_SHORT);
		}
	}
}
