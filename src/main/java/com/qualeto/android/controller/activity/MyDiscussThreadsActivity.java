/*
 * Loads, page by page through LoadThreadsTask, either the login user's own threads or the threads
 * the user replied to, as the ThreadType extra chooses. A forced refresh saves its page to a cache
 * file named after the type. When the network fails on an empty list, that file is shown with a
 * toast and no further pages are offered. threadOpened records that some thread answered RESULT_OK
 * and is kept across recreation, so the result sent back to the discussion menu is not lost. A
 * returning thread also starts a new pull refresh, which loads the unread counts again.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.adapter.DiscussThreadsAdapter;
import com.qualeto.android.controller.task.PagedLoadTask;
import com.qualeto.android.model.domain.ThreadType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileDiscussThreadInfo;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * The login user's threads or the threads the user replied to, page by page, each with the number
 * of comments the user has not read. The first page is kept in the discussion cache folder and
 * shown when the network fails. Tapping a thread opens it; the screen then answers RESULT_OK so
 * the menu reloads its counts.
 */
public class MyDiscussThreadsActivity extends LoginAccessActivity {

	private static final String EXTRA_THREAD_TYPE = "threadType";

	/**
	 * Request code that onActivityResult uses to recognise a thread screen's answer.
	 */
	private static final int REQUEST_THREAD = 1;

	@Inject
	private TopBar topBar;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private NetworkHelper networkHelper;

	private ThreadType threadType;

	private XListView listView;

	private TextView emptyContent;

	private DiscussThreadsAdapter adapter;

	private LoadThreadsTask loadThreadsTask;

	/**
	 * True once any opened thread answered RESULT_OK; saved in onSaveInstanceState under
	 * "threadOpened".
	 */
	private boolean threadOpened;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		threadType = (ThreadType) getExtras(savedInstanceState).getSerializable(EXTRA_THREAD_TYPE);
		// Without the extra, the screen shows the login user's own threads.
		if (threadType == null) {
			threadType = ThreadType.MY_THREAD;
		}
		// A recreated screen sets RESULT_OK again from the saved flag, so a thread read before
		// recreation still reaches the menu.
		threadOpened = getExtras(savedInstanceState).getBoolean("threadOpened");
		if (threadOpened) {
			setResult(RESULT_OK);
		}

		setContentView(R.layout.activity_discuss_list);
		topBar.setTitle(threadType.titleResId());
		listView = (XListView) findViewById(R.id.list_view);
		emptyContent = (TextView) findViewById(R.id.empty_content);
		emptyContent.setText(R.string.no_discuss_threads);

		adapter = new DiscussThreadsAdapter(this, imageLoader,
				getResources().getDisplayMetrics().widthPixels);
		adapter.setImageDisplayPolicy(Utils.getLoadBigThumbnailPolicy(prefHelper, networkHelper));
		listView.setAdapter(adapter);

		loadThreadsTask = new LoadThreadsTask(this, listView);
		listView.fakePullRefresh();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(EXTRA_THREAD_TYPE, threadType);
		outState.putBoolean("threadOpened", threadOpened);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Started from the discussion menu, so the result goes back to it.
	 */
	public static void startFrom(Fragment fragment, ThreadType threadType) {
		Intent intent = new Intent(fragment.getActivity(), MyDiscussThreadsActivity.class);
		intent.putExtra(EXTRA_THREAD_TYPE, threadType);
		fragment.startActivityForResult(intent, 0);
	}

	/**
	 * A thread row was tapped; its container carries the thread.
	 */
	public void clickOnThread(View view) {
		MobileDiscussThreadInfo threadInfo = (MobileDiscussThreadInfo) view.getTag();
		if (threadInfo != null) {
			// Started for a result, so the thread's RESULT_OK comes back to onActivityResult under
			// REQUEST_THREAD.
			DiscussThreadActivity.startForResult(this, threadInfo.getThread().getId(), REQUEST_THREAD);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A thread that was read has no unread comments any more: the counts are loaded again.
		if (requestCode == REQUEST_THREAD && resultCode == RESULT_OK) {
			threadOpened = true;
			setResult(RESULT_OK);
			listView.fakePullRefresh();
		}
	}

	private String getCacheFileName() {
		// One cache file per type: MY_THREAD, for example, gives "my_thread" under the discussion
		// cache folder.
		return AppConstants.DISCUSS_GROUP_CACHE_FOLDER + "/" + threadType.name().toLowerCase();
	}

	private class LoadThreadsTask extends PagedLoadTask<ArrayList<MobileDiscussThreadInfo>> {
		@Inject
		private JacksonMapper jacksonMapper;

		@Inject
		private FileHelper fileHelper;

		private boolean fromCache;

		protected LoadThreadsTask(Context context, XListView listView) {
			super(context, listView);
		}

		@Override
		public ArrayList<MobileDiscussThreadInfo> call() throws Exception {
			// Reset on every call, so a cached first page does not mark later network pages as
			// cached.
			fromCache = false;
			JsonNode node;
			try {
				node = getPage(threadType.url(), new HashMap<String, Object>(),
						AppConstants.FILED_THREAD_INFOS);
			} catch (HttpHelper.NetworkErrorException e) {
				// Offline, the first page falls back to the copy kept from the last load.
				if (forceUpdate && adapter.getCount() == 0) {
					ArrayList<MobileDiscussThreadInfo> cached = fileHelper.read(getCacheFileName(),
							new TypeReference<ArrayList<MobileDiscussThreadInfo>>() {
							});
					// An empty cache counts as no cache, so the network error is thrown on as
					// usual.
					if (!cached.isEmpty()) {
						fromCache = true;
						return cached;
					}
				}
				// Every other case rethrows: a later page, or a refresh while threads are already
				// listed, keeps the failure.
				throw e;
			}
			ArrayList<MobileDiscussThreadInfo> threadInfos = jacksonMapper.fromJson(node,
					new TypeReference<ArrayList<MobileDiscussThreadInfo>>() {
					}, AppConstants.FILED_THREAD_INFOS);
			// Only a forced update writes the cache, so the file holds the refreshed page and not
			// a later one.
			if (forceUpdate) {
				try {
					fileHelper.write(threadInfos, getCacheFileName());
				} catch (IOException e) {
					// A failed cache write is only logged; the loaded threads are still returned
					// and shown.
					logger.w("Save discussion threads error", e);
				}
			}
			return threadInfos;
		}

		@Override
		protected void onSuccess(ArrayList<MobileDiscussThreadInfo> threadInfos) throws Exception {
			if (forceUpdate) {
				// A forced update replaces the threads, e.g. after coming back from a read thread;
				// a later page is appended.
				adapter.setDiscussThreadInfos(threadInfos);
			} else {
				adapter.addDiscussThreadInfos(threadInfos);
			}
			if (fromCache) {
				// The toast tells the user that the threads shown are the saved copy and not fresh
				// ones.
				contextToast.show(R.string.network_error, Toast.LENGTH_SHORT);
			}
			emptyContent.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// Any other load failure only shows a toast; the threads already listed stay.
			contextToast.show(R.string.load_discuss_threads_error, Toast.LENGTH_SHORT);
		}

		@Override
		protected boolean hasMorePages() {
			// The cached first page offers no more.
			return !fromCache && super.hasMorePages();
		}
	}
}
