/*
 * Loads a list of update entries from a URL in the background and merges them into the adapter
 * behind an XListView, using the load mode set by execute(LoadMode). onPreExecute takes the
 * adapter and its UpdatesData out of the header wrapper and creates the parameter map that
 * subclasses fill through addParam. call sends a GET with those parameters. onSuccess merges the
 * entries, stores the paging cursor, may save the list to the file named by getFilename, switches
 * load-more and queues item preloads. onFinally then ends the list's refresh or load-more state.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class AbstractLoadUpdatesTask extends QualetoAsyncTask<JsonNode> {
    @Inject
    private HttpHelper httpHelper;

    @Inject
    private FileHelper fileHelper;

    @Inject
    private JacksonMapper jacksonMapper;

    @Inject
    private PreferencesHelper prefHelper;

    @Inject
    private NetworkHelper networkHelper;

    @Inject
    private ArticleBatchDownloadService articleBatchDownloadService;

    protected XListView listView;

    protected String url;

    /**
     * Query parameters for the GET; a fresh map is made on every onPreExecute, so entries never
     * carry over between runs.
     */
    private Map<String, Object> httpParams;

    /**
     * Set only by execute(LoadMode); if plain execute() is used it stays null, which takes the
     * full-replace branch in onSuccess and the refresh branch in onFinally.
     */
    protected LoadMode loadMode;

    protected BaseUpdateEntriesAdapter updateEntriesAdapter;

    protected BaseUpdateEntriesAdapter.UpdatesData updatesData;

    /**
     * Whether a toast with the number of new entries is shown; used by both the refresh path and
     * the full-replace path.
     */
    private boolean showUpdateCount;

    /**
     * Whether non-load-more results are written to the file named by getFilename.
     */
    protected boolean shouldSave;

    protected AbstractLoadUpdatesTask(final Context context, final String url, XListView listView, boolean shouldSave, final boolean showUpdateCount) {
        super(context);
        this.url = url;
        this.listView = listView;
        this.shouldSave = shouldSave;
        this.showUpdateCount = showUpdateCount;
    }

    @Override
    protected void onPreExecute() throws Exception {
        // The list wraps its adapter in a HeaderViewListAdapter, so the real adapter is unwrapped
        // here; both casts fail if the list is set up differently.
        updateEntriesAdapter = (BaseUpdateEntriesAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        updatesData = updateEntriesAdapter.getUpdatesData();
        httpParams = new HashMap<>();
        // The thumbnail policy is worked out again on each load from preferences and the current
        // network state.
        updateEntriesAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
    }

    @Override
    public JsonNode call() throws Exception {
        return httpHelper.get(url, httpParams);
    }

    @Override
    protected void onSuccess(JsonNode t) throws Exception {
        LinkedList<MobileUpdateEntry> updateEntries = jacksonMapper.fromJson(t,
                new TypeReference<LinkedList<MobileUpdateEntry>>() {
                }, "updateEntries");

        // When no entry list comes out of the response, nothing is merged; instead a report with
        // the login state and the raw response, keyed by the URL, is sent.
        if (updateEntries == null) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("isLogin", userService.isLoggedIn());
            dataMap.put(url, t);

            new SendCustomReportTask().execute(dataMap,
                    new NullPointerException(context.getPackageName() + ":AbstractLoadUpdatesTask.NullPointerException"), Thread.currentThread());
        } else {
            // A refresh onto a listed page keeps the cursor of the entries already listed.
            boolean keepCursor = loadMode == LoadMode.REFRESH && !updatesData.getUpdateEntries().isEmpty();
            if (loadMode == LoadMode.REFRESH) {
                // Only the leading response entries newer than the current head count as new.
                int newCount = showUpdateCount(updateEntries);

                if (newCount > 0) {
                    // subList(0, newCount) takes just those newer leading entries; the rest of the
                    // response is already in the list.
                    updatesData.addAllFirst(updateEntries.subList(0, newCount), 20);
                }
            } else if (loadMode == LoadMode.LOADMORE) {
                // Load-more appends the next page after the entries already listed.
                updatesData.getUpdateEntries().addAll(updateEntries);
            } else {
                if (showUpdateCount && !updateEntries.isEmpty()) {
                    contextToast.show(String.format(context.getString(R.string.load_num_update_infos),
                            updateEntries.size()), Toast.LENGTH_SHORT);
                }

                // Any other mode, null included, replaces the whole list.
                updatesData.setUpdateEntries(updateEntries);
            }


            // Any other successful load overwrites the cursor; when it is null, load-more is
            // turned off below.
            if (!keepCursor) updatesData.setMaxActionTimeInMs(jacksonMapper.fromJson(t, Long.class,
                    "maxActionTimeInMs"));

            //保存文件
            if (shouldSave && loadMode != LoadMode.LOADMORE && !updatesData.getUpdateEntries().isEmpty()) {
                // Load-more results and empty lists are not saved, so the file follows the latest
                // refresh or full load.
                fileHelper.write(updatesData.toStoreData(), getFilename());
            }

            // Load-more stays on only while the stored cursor is non-null.
            listView.enableLoadMore(((BaseUpdateEntriesAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter())
                    .getUpdatesData().getMaxActionTimeInMs() != null);

            if (loadMode != LoadMode.LOADMORE) {
                // If onRefreshComplete returns false, the change is pushed with
                // notifyDataSetChanged instead.
                if (!listView.onRefreshComplete()) {
                    listView.notifyDataSetChanged();
                }
            }

            // Item ids are de-duplicated in first-seen order over the whole response, not just the
            // new part; items a, b, a give a preload list of [a, b].
            Set<String> itemIds = new HashSet<String>();
            List<String> preloadItemIds = new ArrayList<String>();
            for (MobileUpdateEntry updateEntry : updateEntries) {
                String itemId = updateEntry.getItem().getId();
                if (itemIds.add(itemId)) {
                    preloadItemIds.add(itemId);
                }
            }
            articleBatchDownloadService.preload(preloadItemIds);
        }
    }

    /**
     * Counts how many leading entries of the response are newer than the current head and shows
     * that count when enabled. For example, with head time 1000 and response times 1500, 1200,
     * 900, 1300 the loop stops at 900 and returns 2. The early break relies on the response being
     * sorted newest first.
     */
    private int showUpdateCount(List<MobileUpdateEntry> updateEntries) {
        if (updateEntries.isEmpty()) {
            return 0;
        }

        // With nothing listed yet, every response entry counts as new.
        if (updatesData.getUpdateEntries().isEmpty()) {
            if (showUpdateCount) {
                contextToast.show(String.format(context.getString(R.string.load_num_update_infos),
                        updateEntries.size()), Toast.LENGTH_SHORT);
            }
            return updateEntries.size();
        }

        long lastUpdateTime = updatesData.getUpdateEntries().get(0).getActionTime().getTime();

        int newCount = 0;
        for (MobileUpdateEntry updateEntry : updateEntries) {
            if (updateEntry.getActionTime().getTime() > lastUpdateTime) {
                newCount++;
            } else {
                break;
            }
        }

        if (newCount > 0 && showUpdateCount) {
            contextToast.show(String.format(context.getString(R.string.load_num_update_infos), newCount), Toast.LENGTH_SHORT);
        }
        return newCount;
    }

    @Override
    protected void onFinally() throws RuntimeException {
        // Ends whichever list indicator this mode started, on success and on failure alike.
        if (loadMode == LoadMode.LOADMORE) {
            listView.onLoadMoreComplete();
        } else {
            listView.onRefreshComplete();
        }
    }

    public abstract String getFilename();

    /**
     * httpParams exists only once onPreExecute has run, so parameters must be added after that and
     * before call sends them.
     */
    protected void addParam(String key, Object value) {
        httpParams.put(key, value);
    }

    /**
     * Gives the stored cursor when the current load is load-more and null for every other mode.
     */
    protected Long getActionTimeInMs(LoadMode type) {
        if (loadMode == LoadMode.LOADMORE) {
            return updatesData.getMaxActionTimeInMs();
        }

        return null;
    }

    /**
     * The mode must be set before execute() so that every callback of this run sees it.
     */
    public void execute(LoadMode loadMode) {
        this.loadMode = loadMode;
        execute();
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        contextToast.show(R.string.load_updates_error, Toast.LENGTH_SHORT);
    }

}
