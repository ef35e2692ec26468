/*
 * Shows a feed of updates. The feed is either site-wide or, for logged-in users, from friends,
 * chosen in a drop-down popup under the top bar. Each feed has its own load task.
 * getCurrentLoadUpdateTask chooses between them from the popup adapter's current item, which is
 * the shared state that every load, refresh, load-more and comment path reads. Switching feeds
 * goes through loadUpdates: it first shows the feed's cached file through GetCurrentUpdatesTask
 * and reloads from the network only when that cache has no entries. Comment clicks go to a
 * CommentHandler that is built lazily for the current feed and cleared when the feed changes.
 */
package com.qualeto.android.controller.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.activity.CommentHandlerCreator;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.adapter.TopBarPopupListAdapter;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.controller.task.AbstractLoadUpdatesTask;
import com.qualeto.android.controller.task.LoadSiteUpdatesTask;
import com.qualeto.android.controller.task.LoadUpdatesTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import java.util.Arrays;

import org.codehaus.jackson.JsonNode;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

public class UpdateFragment extends RoboFragment implements ArticleInfoCreator, CommentHandlerCreator, NotificationUpdateCallback {

    private static final Logger logger = new Logger(UpdateFragment.class);

    /**
     * Besides filling the popup, these two items are compared with equals against the adapter's
     * current item, which is how the active load task and feed are chosen.
     */
    private static final TopBarPopupItem FRIENDS_UPDATE = new TopBarPopupItem("好友动态", null);

    private static final TopBarPopupItem SITE_UPDATE = new TopBarPopupItem("站内动态");

    @Inject
    private ApplicationInfoService applicationInfoService;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    @InjectView(R.id.title)
    private TextView title;

    @InjectView(R.id.notice)
    private ImageView noticeImage;

    @InjectView(R.id.group_notice)
    private ImageView groupNoticeImage;

    @InjectView(R.id.discuss_menu)
    private ImageView discussMenu;

    @InjectView(R.id.triangle)
    private ImageView triangle;

    @InjectView(R.id.update_list)
    private XListView updateEntriesListView;

    @InjectView(R.id.top_bar)
    private RelativeLayout topBar;

    @InjectView(R.id.no_update_hint)
    private TextView noUpdateHint;

    /**
     * Both feed tasks are created once in initUpdateInfoList and reused for every reload, refresh
     * and load-more of their feed.
     */
    private LoadUpdatesTask loadUpdatesTask;

    private LoadSiteUpdatesTask loadSiteUpdatesTask;

    private UpdateEntriesAdapter updateEntriesAdapter;

    private PopupWindow topBarPopup;

    private TopBarPopupListAdapter topBarPopupListAdapter;

    @Inject
    private UserService userService;

    @Inject
    private PreferencesHelper prefHelper;

    @Inject
    private NetworkHelper networkHelper;

    @Inject
    private FileHelper fileHelper;

    /**
     * Null until the first comment click, and cleared on every feed switch, so it is rebuilt for
     * whichever feed is current.
     */
    private CommentHandler commentHandler;

    private boolean viewCreated;

    /**
     * A single instance, run again on every loadUpdates call.
     */
    private GetCurrentUpdatesTask getCurrentUpdatesTask;

    // Shows the cached updates of the current type, or reloads them when the cache is empty.
    private class GetCurrentUpdatesTask extends SafeAsyncTask<Void> {
        /**
         * Resolved on the UI thread in onPreExecute, so call reads the cache file of the feed that
         * was current when the task started.
         */
        private String filename;
        private BaseUpdateEntriesAdapter.UpdatesData storeData;

        @Override
        protected void onPreExecute() throws Exception {
            this.filename = getCurrentLoadUpdateTask().getFilename();
            // An empty default: if reading the file throws, this stays in place and onFinally
            // falls back to a network reload.
            this.storeData = new BaseUpdateEntriesAdapter.UpdatesData();
        }

        @Override
        public Void call() throws Exception {
            storeData = fileHelper.read(filename, BaseUpdateEntriesAdapter.UpdatesData.class);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            // The refresh time comes from the cache file's modification time and is set only when
            // the read succeeded.
            updateEntriesListView.setRefreshTime(fileHelper.getFileLastModifiedTime(filename, true));
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            logger.e(e);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // A non-empty cache is shown directly. Load-more is enabled only when the cached data
            // carries a max action time.
            if (!storeData.getUpdateEntries().isEmpty()) {
                updateEntriesAdapter.setUpdatesData(storeData);
                noUpdateHint.setVisibility(View.GONE);
                updateEntriesAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
                updateEntriesAdapter.notifyDataSetChanged();
                updateEntriesListView.resetAutoLoadMoreState();
                updateEntriesListView.enableLoadMore(storeData.getMaxActionTimeInMs() != null);
            } else {
                // An empty or unreadable cache shows the loading state and runs a full RELOAD of
                // the current feed.
                updateEntriesListView.showLoadingState();
                getCurrentLoadUpdateTask().execute(LoadMode.RELOAD);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        viewCreated = true;
        // The arrow marks the feed popup, which showUpdateTypePopup opens only for logged-in
        // users.
        triangle.setVisibility(userService.isLoggedIn() ? View.VISIBLE : View.GONE);
        // The popup lists the site feed first and the friends feed second.
        topBarPopupListAdapter = new TopBarPopupListAdapter(getActivity(), Arrays.asList(SITE_UPDATE, FRIENDS_UPDATE));
        if (((MainActivity)getActivity()).isDicussGroupEnabled()){
            discussMenu.setVisibility(View.VISIBLE);
        }
        initUpdateInfoList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateNotificationCount();
    }

    @Override
    public void onResume() {
        // Login state can change while the fragment is paused, so the arrow is checked again on
        // every resume.
        triangle.setVisibility(userService.isLoggedIn() ? View.VISIBLE : View.GONE);
        // A user who logged out while the friends feed was current is switched back to the site
        // feed, since only logged-in users can reach the popup.
        if (!userService.isLoggedIn() && FRIENDS_UPDATE.equals(topBarPopupListAdapter.getCurrentItem())) {
            loadUpdates(SITE_UPDATE);
        }
        super.onResume();
    }

    private void initUpdateInfoList() {
        updateEntriesListView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both pull-to-refresh and load-more go to whichever task matches the feed that is
                // current at the moment of the gesture.
                getCurrentLoadUpdateTask().execute(LoadMode.REFRESH);
            }
        });
        updateEntriesListView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getCurrentLoadUpdateTask().execute(LoadMode.LOADMORE);
            }
        });
        updateEntriesAdapter = new UpdateEntriesAdapter(getActivity(), imageLoader);
        Bundle applicationMetaData = applicationInfoService.getMetaData();
        // Manifest meta-data flags decide whether entries hide their display time and source site.
        updateEntriesAdapter.setHideDisplayTime(applicationMetaData.getBoolean("QUALETO_HIDE_DISPLAY_TIME"));
        updateEntriesAdapter.setHideSourceSite(applicationMetaData.getBoolean("QUALETO_HIDE_SOURCE_SITE"));
        updateEntriesListView.setAdapter(updateEntriesAdapter);
        // Each task subclass hides the empty hint before loading and, after a success, shows its
        // own feed-specific empty message, using the updatesData held by the task.
        loadUpdatesTask = new LoadUpdatesTask(getActivity(), updateEntriesListView) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                noUpdateHint.setVisibility(View.GONE);
            }

            @Override
            protected void onSuccess(final JsonNode updates) throws Exception {
                super.onSuccess(updates);
                updateHint(updatesData, R.string.no_friend_updates);
            }
        };
        loadUpdatesTask.setCurrentUpdateTypeItem(FRIENDS_UPDATE);
        loadSiteUpdatesTask = new LoadSiteUpdatesTask(getActivity(), updateEntriesListView) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                noUpdateHint.setVisibility(View.GONE);
            }

            @Override
            protected void onSuccess(final JsonNode updates) throws Exception {
                super.onSuccess(updates);
                updateHint(updatesData, R.string.no_site_updates);
            }
        };
        // Must exist before loadUpdates, which runs it at once; the first feed shown is always the
        // site feed.
        getCurrentUpdatesTask = new GetCurrentUpdatesTask();
        loadUpdates(SITE_UPDATE);
    }

    private void updateHint(final BaseUpdateEntriesAdapter.UpdatesData updatesData, int textResId) {
        // The hint appears only for an empty result; the next load's onPreExecute hides it again.
        if (updatesData.getUpdateEntries().isEmpty()) {
            noUpdateHint.setText(textResId);
            noUpdateHint.setVisibility(View.VISIBLE);
        }
    }

    private void loadUpdates(TopBarPopupItem updateType) {
        // The current item is set before GetCurrentUpdatesTask runs, because its onPreExecute
        // reads the cache filename of the newly selected feed.
        topBarPopupListAdapter.setCurrentItem(updateType);
        title.setText(updateType.getName());
        // A comment handler writes to the cache file of the feed it was made for.
        commentHandler = null;
        getCurrentUpdatesTask.execute();
    }

    private AbstractLoadUpdatesTask getCurrentLoadUpdateTask() {
        // Any item other than the site feed selects the friends task.
        return SITE_UPDATE.equals(topBarPopupListAdapter.getCurrentItem()) ? loadSiteUpdatesTask : loadUpdatesTask;
    }

    /**
     * Built on the first showUpdateTypePopup call and reused after that.
     */
    private void initTopBarPopup() {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.top_bar_popup_layout, null);
        ListView listView = (ListView)contentView.findViewById(R.id.list);
        listView.setAdapter(topBarPopupListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TopBarPopupItem item = topBarPopupListAdapter.getItem(position);
                // Picking the feed that is already current only closes the popup, with no reload.
                if (!item.equals(topBarPopupListAdapter.getCurrentItem())) {
                    loadUpdates(item);
                }
                // The popup closes after the fixed delay in
                // Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS, not immediately.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        topBarPopup.dismiss();
                    }
                }, Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS);
            }
        });
        topBarPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // With a background drawable and outside touch enabled, a tap outside the popup dismisses
        // it.
        topBarPopup.setBackgroundDrawable(new BitmapDrawable());
        topBarPopup.setOutsideTouchable(true);
        topBarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal, whether from an item choice, an outside tap or the toggle,
                // turns the arrow back down.
                triangle.setImageResource(R.drawable.triangle_down_white);
            }
        });
    }

    public void showUpdateTypePopup() {
        // Does nothing for users who are not logged in, matching the hidden arrow.
        if (userService.isLoggedIn()) {
            if (topBarPopup == null) {
                initTopBarPopup();
            }
            // Repeated calls toggle the popup between shown and dismissed.
            if (topBarPopup.isShowing()) {
                topBarPopup.dismiss();
            } else {
                topBarPopup.showAsDropDown(topBar, 0, 0);
                triangle.setImageResource(R.drawable.triangle_up_white);
            }
        }
    }

    /* implements ArticleInfoCreator */
    @Override
    public ArticleInfo createArticleInfo(int position) {
        // The position is passed straight to the adapter, so callers must pass an adapter
        // position.
        return new ArticleInfo(updateEntriesAdapter.getItem(position).getItem());
    }

    @Override
    public void updateNotificationCount() {
        // Skips the update while detached, when getActivity is null.
        if (getActivity() != null) {
            AppUnreadNotificationCount unreadNotificationCount = ((MainApplication)getActivity().getApplication()).getUnreadNotificationCount();
            Utils.setVisibilityByCount(noticeImage, unreadNotificationCount.getNotificationCount());
            Utils.setVisibilityByCount(groupNoticeImage, unreadNotificationCount.getDiscussGroupNotificationCount());
        }
    }

    /* implements CommentHandlerCreator */
    @Override
    public void clickOnComment(View clickedView) {
        if (commentHandler == null) {
            // The handler is built with the adapter and the current feed's cache filename. That
            // binding is why loadUpdates clears it when the feed changes.
            commentHandler = new CommentHandler(getActivity(), userService, loadUserDetailInfoTask, new ChangeCommentUpdatesCallback(fileHelper, updateEntriesAdapter, getCurrentLoadUpdateTask().getFilename()));
        }
        commentHandler.clickOnComment(clickedView);
    }

    public void enableDiscussGroup(){
        // Has no effect before onViewCreated, because viewCreated is still false.
        if (viewCreated){
            discussMenu.setVisibility(View.VISIBLE);
        }
    }
}
