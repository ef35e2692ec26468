/*
 * Reads the thread id, puts a collapsed header above the list and binds
 * DiscussThreadCommentsAdapter to the commentEntries list, then starts a refresh with
 * fakePullRefresh. LoadCommentsTask, a PagedLoadTask on the same list view, fetches the thread and
 * a page of comment entries in one request. Back on the UI thread it replaces or extends
 * commentEntries, redraws the header from the thread and expands it.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.adapter.DiscussThreadCommentsAdapter;
import com.qualeto.android.controller.task.PagedLoadTask;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.DuscussThreadCommentHeader;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileDiscussCommentEntry;
import com.qualeto.model.domain.mobile.MobileDiscussThread;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * A discussion thread: the thread as the list's header and its comments with the comments they
 * reply to, page by page. Once loaded, the thread counts as read and the screen answers RESULT_OK.
 */
public class DiscussThreadActivity extends LoginAccessActivity {

	private static final String URL_THREAD_COMMENTS = "discuss/thread/comments";

	private static final String FIELD_THREAD = "thread";

	/**
	 * Both field names are passed to getPage and read back from the JSON it returns.
	 */
	private static final String FIELD_COMMENT_ENTRIES = "commentEntries";

	@Inject
	private TopBar topBar;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private NetworkHelper networkHelper;

	private String threadId;

	private XListView listView;

	private DuscussThreadCommentHeader header;

	private DiscussThreadCommentsAdapter adapter;

	/**
	 * Shared by reference with the adapter; onSuccess changes it in place.
	 */
	private List<MobileDiscussCommentEntry> commentEntries = new ArrayList<MobileDiscussCommentEntry>();

	private ImageDisplayPolicy imageDisplayPolicy;

	private LoadCommentsTask loadCommentsTask;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		threadId = getExtras(savedInstanceState).getString(AppConstants.EXTAR_THREAD_ID);

		setContentView(R.layout.activity_discuss_list);
		topBar.setTitle(R.string.discuss_thread);
		listView = (XListView) findViewById(R.id.list_view);

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// One policy, built from preferences and network state, decides thumbnail loading for both
		// header and adapter; both also get the same screen width.
		imageDisplayPolicy = Utils.getLoadBigThumbnailPolicy(prefHelper, networkHelper);
		header = new DuscussThreadCommentHeader(this, screenWidth);
		// Collapsed until the thread is loaded.
		header.updateHeaderView(false, false);
		// The header is added as non-selectable, and before setAdapter, which older Android
		// versions require.
		listView.addHeaderView(header, null, false);

		adapter = new DiscussThreadCommentsAdapter(this,
				userService.getLoginUserInfo().getUser().getScreenName(), imageLoader, screenWidth);
		adapter.setImageDisplayPolicy(imageDisplayPolicy);
		adapter.setDiscussCommentEntries(commentEntries);
		listView.setAdapter(adapter);

		loadCommentsTask = new LoadCommentsTask(this, listView);
		listView.fakePullRefresh();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the id so that a recreated activity reads it back through
		// getExtras(savedInstanceState).
		outState.putString(AppConstants.EXTAR_THREAD_ID, threadId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The caller receives RESULT_OK under this request code once any page has loaded.
	 */
	public static void startForResult(Activity activity, String threadId, int requestCode) {
		Intent intent = new Intent(activity, DiscussThreadActivity.class);
		intent.putExtra(AppConstants.EXTAR_THREAD_ID, threadId);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The thread owner's or a comment author's name or avatar was tapped; it carries the screen
	 * name.
	 */
	public void clickOnUser(View view) {
		String screenName = (String) view.getTag();
		// Views without a screen-name tag are ignored.
		if (screenName != null) {
			UserActivity.startFrom(this, screenName);
		}
	}

	private class LoadCommentsTask extends PagedLoadTask<List<MobileDiscussCommentEntry>> {
		@Inject
		private JacksonMapper jacksonMapper;

		/**
		 * Set in call on the worker thread and read in onSuccess on the UI thread; every page
		 * response carries the thread again.
		 */
		private MobileDiscussThread thread;

		protected LoadCommentsTask(Context context, XListView listView) {
			super(context, listView);
		}

		@Override
		public List<MobileDiscussCommentEntry> call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			// The same key names both the intent extra and the request parameter.
			params.put(AppConstants.EXTAR_THREAD_ID, threadId);
			JsonNode node = getPage(URL_THREAD_COMMENTS, params, FIELD_THREAD, FIELD_COMMENT_ENTRIES);
			thread = jacksonMapper.fromJson(node, MobileDiscussThread.class, FIELD_THREAD);
			return jacksonMapper.fromJson(node,
					new TypeReference<ArrayList<MobileDiscussCommentEntry>>() {
					}, FIELD_COMMENT_ENTRIES);
		}

		@Override
		protected void onSuccess(List<MobileDiscussCommentEntry> entries) throws Exception {
			if (forceUpdate) {
				// A forced update, i.e. a refresh, replaces the list; any other page is appended.
				commentEntries.clear();
			}
			commentEntries.addAll(entries);
			// The adapter holds this list; it is not told of changes by itself.
			adapter.notifyDataSetChanged();
			header.display(thread, imageLoader, imageDisplayPolicy);
			// The header is expanded now; the second flag says whether there are no comments, e.g.
			// a thread with none loaded passes true.
			header.updateHeaderView(true, commentEntries.isEmpty());
			// Set after each successful page; a screen left before any load ends with the default
			// result.
			setResult(RESULT_OK);
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// A failed page leaves the list and the header as they were.
			contextToast.show(R.string.load_discuss_comments_error, Toast.LENGTH_SHORT);
		}
	}
}
