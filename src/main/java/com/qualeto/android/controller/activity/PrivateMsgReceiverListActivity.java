/*
 * Loads, in one request, the users to offer as message receivers and shows them in one flat list
 * with pinned section headers. LoadReceiversTask reads the "contacts" array and then the
 * "followings" array from the response. Each non-empty array adds its header and the position
 * where its users start, and UserSelectionListAdapter gets these with the users. The adapter is
 * created only when the load succeeds, and it also listens to the list's scrolling. Choosing a
 * user starts the chat with that screen name and finishes this screen.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.adapter.UserSelectionListAdapter;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.PinnedHeaderListView;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Picks the receiver of a new private message: the users the login user lately wrote with, then
 * the users they follow, each section under a pinned header. Picking one opens the chat, whose
 * result goes back to the screen that started this one.
 */
public class PrivateMsgReceiverListActivity extends LoginAccessActivity {

	@Inject
	private TopBar topBar;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private ImageLoader imageLoader;

	private PinnedHeaderListView receiverListView;
	private TextView emptyHint;
	private UserSelectionListAdapter adapter;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_private_msg_receiver_list);
		topBar.setTitle(R.string.select_private_msg_receiver);
		emptyHint = (TextView) findViewById(R.id.empty_hint);
		receiverListView = (PinnedHeaderListView) findViewById(R.id.receiver_list);
		receiverListView.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.user_selection_list_header,
				receiverListView, false));
		// The adapter field is read at click time; rows exist only once onSuccess has set the
		// adapter.
		receiverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectReceiver(adapter.getItem(position));
			}
		});
		// The list has no adapter, and so no rows, until this load succeeds.
		new LoadReceiversTask(this).execute();
	}

	private void selectReceiver(MobileUser receiver) {
		Bundle bundle = new Bundle();
		// The chat gets the chosen user under the key "screenName".
		bundle.putString("screenName", receiver.getScreenName());
		Intent intent = Utils.createIntent(this, R.string.uri_message_detail_component, bundle);
		// The chat answers the screen that asked for a receiver, so its list is refreshed.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		// Finishing here takes the picker out of the way, so the forwarded result and the back key
		// lead to the screen that asked.
		finish();
	}

	private class LoadReceiversTask extends QualetoAsyncTask<JsonNode> {

		protected LoadReceiversTask(Context context) {
			super(context);
		}

		@Override
		public JsonNode call() throws Exception {
			// The request takes no parameters; one response holds both sections.
			return httpHelper.get("message/receivers", Collections.<String, Object>emptyMap());
		}

		@Override
		protected void onSuccess(JsonNode result) throws Exception {
			List<MobileUser> users = new ArrayList<MobileUser>();
			List<String> sectionHeaders = new ArrayList<String>();
			// Index in users where each section starts, in step with sectionHeaders.
			List<Integer> classifiedPositions = new ArrayList<Integer>();
			addSection(result, "contacts", R.string.receiver_section_contacts, users, sectionHeaders, classifiedPositions);
			addSection(result, "followings", R.string.receiver_section_followings, users, sectionHeaders, classifiedPositions);
			// The hint shows only when both sections are empty or missing.
			emptyHint.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
			adapter = new UserSelectionListAdapter(PrivateMsgReceiverListActivity.this, users, sectionHeaders,
					classifiedPositions, imageLoader);
			receiverListView.setAdapter(adapter);
			// The adapter also gets the list's scroll events.
			receiverListView.setOnScrollListener(adapter);
		}

		/**
		 * Appends the users under the given field as one section; an empty field adds none.
		 */
		private void addSection(JsonNode result, String field, int headerResId, List<MobileUser> users,
				List<String> sectionHeaders, List<Integer> classifiedPositions) throws JacksonMapper.JacksonException {
			List<MobileUser> sectionUsers = jacksonMapper.fromJson(result, new TypeReference<ArrayList<MobileUser>>() {
			}, field);
			if (sectionUsers != null && !sectionUsers.isEmpty()) {
				// Recorded before the users are added, so it is the index of the section's first
				// user: with 3 contacts, followings start at 3.
				classifiedPositions.add(users.size());
				sectionHeaders.add(getString(headerResId));
				users.addAll(sectionUsers);
			}
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// A failed load only shows a toast; the list is left without an adapter.
			contextToast.show(R.string.load_receivers_error, Toast.LENGTH_SHORT);
		}
	}
}
