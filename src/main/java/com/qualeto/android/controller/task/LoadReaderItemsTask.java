package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ItemInfoListAdapter;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ReaderListView;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;

/**
 * Loads a channel's article list page by page into the ReaderListView's ItemInfoListAdapter:
 * execute(ChannelItem) shows a channel from its first page, execute(LoadMode) refreshes it or
 * loads its next page. Only the latest run reaches the list; a run overtaken by another (e.g. the
 * user switched channel meanwhile) is dropped.
 */
public class LoadReaderItemsTask extends QualetoAsyncTask<MobileReaderModule> {
	/** The server's paths of the built-in channels' lists; site categories carry their own. */
	private static final String MAIN_PATH = "auto/reader/main";
	private static final String TODAY_HOT_PATH = "auto/reader/hot";
	private static final String PARAM_PAGE_MARK = "pageMark";

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private FileHelper fileHelper;

	protected ReaderListView listView;
	protected LoadMode loadMode;
	protected ChannelItem channel;
	/**
	 * Number of the latest run started by newTask(). A run whose own number no longer matches it
	 * is dropped. It is volatile because run callbacks read it, and those may not run on the
	 * thread that starts runs.
	 */
	private volatile int latestRun;

	public LoadReaderItemsTask(Activity activity, ReaderListView listView) {
		super(activity);
		this.listView = listView;
	}

	/**
	 * Shows the channel from its first page; the rows of the previous channel go at once.
	 */
	public void execute(ChannelItem channel) {
		this.channel = channel;
		this.loadMode = LoadMode.RELOAD;
		// Clearing the module also drops the old channel's next page mark, so no later load-more
		// can send it for the new channel.
		getAdapter().setReaderModule(new MobileReaderModule());
		// Load-more stays off until the new channel's first page says it has a next one.
		listView.enableLoadMore(false);
		listView.notifyDataSetChanged();
		listView.showLoadingState();
		execute();
	}

	/**
	 * REFRESH and RELOAD load the current channel's first page again, LOADMORE its next page.
	 */
	public void execute(LoadMode loadMode) {
		// No channel has been shown yet, so there is nothing to load. The pull-down and load-more
		// indicators still have to be stopped, or they keep spinning.
		if (channel == null) {
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			return;
		}
		this.loadMode = loadMode;
		execute();
	}

	protected ItemInfoListAdapter getAdapter() {
		// This cast holds only while the list view wraps an ItemInfoListAdapter in a
		// HeaderViewListAdapter.
		return (ItemInfoListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
	}

	@Override
	protected void onPreExecute() throws Exception {
		// The thumbnail policy is read again on each run, so a changed preference or network
		// applies from the next load on.
		getAdapter().setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
	}

	@Override
	public MobileReaderModule call() throws Exception {
		// Runs started by execute() go through newTask(), which passes each run's own channel, mode
		// and page mark to load().
		return load(channel, loadMode, getAdapter().getReaderModule().getNextPageMark());
	}

	private MobileReaderModule load(ChannelItem channel, LoadMode loadMode, String pageMark) throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		// Only LOADMORE sends the page mark; REFRESH and RELOAD get the first page.
		if (loadMode == LoadMode.LOADMORE) {
			httpParams.put(PARAM_PAGE_MARK, pageMark);
		}
		JsonNode node;
		try {
			node = httpHelper.get(pathOf(channel), httpParams);
		} catch (HttpHelper.NetworkErrorException e) {
			// Offline, a site category shows the pages that offline download saved for it, if any.
			if (e == HttpHelper.NetworkErrorException.OFFLINE && loadMode != LoadMode.LOADMORE
					&& channel.getId() != null) {
				// One offline file per channel id.
				String offlineFile = FileHelper.filePath(
						context.getString(R.string.path_offline_reader_module_filename), channel.getId());
				if (fileHelper.exists(offlineFile)) {
					return fileHelper.read(offlineFile, MobileReaderModule.class);
				}
			}
			// The error is rethrown in every other case: another network error, a LOADMORE, a
			// built-in channel without an id, or no saved file.
			throw e;
		}
		return jacksonMapper.fromJson(node, MobileReaderModule.class);
	}

	private static String pathOf(ChannelItem channel) {
		// The built-in channels use fixed paths, and any other channel uses its own URL.
		if (ChannelItem.MAIN.equals(channel)) {
			return MAIN_PATH;
		} else if (ChannelItem.TODAY_HOT.equals(channel)) {
			return TODAY_HOT_PATH;
		}
		return channel.getUrl();
	}

	/**
	 * A next page joins the listed module; any other load replaces it.
	 */
	@Override
	protected void onSuccess(MobileReaderModule newModule) throws Exception {
		ItemInfoListAdapter adapter = getAdapter();
		if (loadMode == LoadMode.LOADMORE) {
			adapter.getReaderModule().append(newModule);
		} else {
			adapter.setReaderModule(newModule);
			// A replaced list starts again at its top row.
			listView.setSelection(0);
		}
		// Load-more is offered only while the page just loaded says there is a next one.
		listView.enableLoadMore(newModule.hasNext());
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		contextToast.show(R.string.load_reader_items_error, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		if (loadMode == LoadMode.LOADMORE) {
			listView.onLoadMoreComplete();
		} else if (!listView.onRefreshComplete()) {
			listView.notifyDataSetChanged();
		}
	}

	/**
	 * Each run keeps the channel, mode and page mark it started with, and its callbacks reach the
	 * list only while it is the latest run. The list is notified in the same step as onSuccess, so
	 * entries an override takes out of the module (the carousel's) never reach the list unnoticed.
	 */
	@Override
	protected Task<MobileReaderModule> newTask() {
		// The run's inputs are taken now, when it starts, so a later execute() that changes the
		// channel or mode cannot alter this run.
		final int run = ++latestRun;
		final ChannelItem runChannel = channel;
		final LoadMode runMode = loadMode;
		// For a LOADMORE this is the mark of the last page listed before the run started.
		final String pageMark = getAdapter().getReaderModule().getNextPageMark();
		return new Task<MobileReaderModule>(this) {
			@Override
			protected MobileReaderModule doCall() throws Exception {
				return load(runChannel, runMode, pageMark);
			}

			@Override
			protected void doSuccess(final MobileReaderModule module) throws Exception {
				// The run check and onSuccess happen in one step on the UI thread, so no newer run
				// can take over between them.
				postToUiThreadAndWait(new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						if (run == latestRun) {
							try {
								LoadReaderItemsTask.this.onSuccess(module);
							} finally {
								// This sits in finally, so the list is notified even when
								// onSuccess throws.
								listView.notifyDataSetChanged();
							}
						}
						return null;
					}
				});
			}

			@Override
			protected void doException(Exception e) throws Exception {
				// An overtaken run shows no error toast and leaves the indicators alone; the
				// latest run's onFinally stops them.
				if (run == latestRun) {
					super.doException(e);
				}
			}

			@Override
			protected void doFinally() throws Exception {
				if (run == latestRun) {
					super.doFinally();
				}
			}
		};
	}
}
