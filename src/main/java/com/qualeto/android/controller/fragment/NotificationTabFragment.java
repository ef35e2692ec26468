/*
 * Runs the notifications screen of the main activity. One pane lists the login user's
 * notifications grouped into aggregates. The other pane is a PrivateMsgFragment, kept in the
 * activity's support FragmentManager under a fixed tag. Which pane is open is recorded only by the
 * visibility of notificationLayout, which showNotifications and showPrivateMsgs flip while hiding
 * or showing the child fragment. The list is filled by pull-to-refresh through one
 * LoadNotificationAggregatesTask made in onActivityCreated. Unread counts are read from the
 * application's shared AppUnreadNotificationCount, and comment deletes and likes edit the listed
 * data in place before the list is redrawn.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.activity.CommentHandlerCreator;
import com.qualeto.android.controller.activity.DataChangeListener;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.NotificationMoreActivity;
import com.qualeto.android.controller.adapter.NotificationAggregateAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentNotificationGroup;
import com.qualeto.model.domain.mobile.MobileNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUpdateNotificationAggregate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * The notifications channel: a tab with the login user's notifications, aggregated per article
 * (likes and comments) and for new followers, and a tab with the private-message conversations
 * (PrivateMsgFragment). The private-message tab is added to the activity's FragmentManager the
 * first time it is opened, and the tabs are switched with hide and show.
 */
public class NotificationTabFragment extends RoboFragment implements NotificationUpdateCallback, CommentHandlerCreator,
        BaseCommentHandler.CommentOperationCallback {

    /**
     * Lets onActivityCreated find a PrivateMsgFragment that the activity restored, instead of
     * adding a second one.
     */
    private static final String PRIVATE_MSG_FRAGMENT_TAG = "NotificationTabFragment.PrivateMsgFragment";

    @Inject
    private UserService userService;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    @InjectView(R.id.notice)
    private ImageView noticeImage;

    @InjectView(R.id.group_notice)
    private ImageView groupNoticeImage;

    @InjectView(R.id.discuss_menu)
    private ImageView discussMenu;

    @InjectView(R.id.notification_tab)
    private TextView notificationTab;

    @InjectView(R.id.notification_tab_notice)
    private ImageView notificationTabNotice;

    @InjectView(R.id.private_msg_tab)
    private TextView privateMsgTab;

    @InjectView(R.id.private_msg_count)
    private TextView privateMsgCount;

    @InjectView(R.id.notification_layout)
    private View notificationLayout;

    @InjectView(R.id.notification_list)
    private XListView notificationListView;

    @InjectView(R.id.empty_notification)
    private TextView emptyNotification;

    @InjectView(R.id.notification_history)
    private View notificationHistory;

    /**
     * Created in onViewCreated; the refresh, tab and comment callbacks all use it, so none of them
     * may run before the view exists.
     */
    private NotificationAggregateAdapter notificationAggregateAdapter;

    /**
     * Made once and executed again on every refresh, so only one instance ever loads the list.
     */
    private LoadNotificationAggregatesTask loadNotificationAggregatesTask;

    /**
     * Null until the private-message tab is first opened or a restored one is found.
     */
    private PrivateMsgFragment privateMsgFragment;

    /**
     * Made on the first comment click and kept for the later ones.
     */
    private CommentHandler commentHandler;

    /**
     * Set once the injected views exist; calls that touch them check it first.
     */
    private boolean viewCreated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_tab, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        // The cast requires this fragment to live in MainActivity.
        if (((MainActivity) getActivity()).isDicussGroupEnabled()) {
            discussMenu.setVisibility(View.VISIBLE);
        }
        notificationAggregateAdapter = new NotificationAggregateAdapter(getActivity(), imageLoader);
        notificationListView.setAdapter(notificationAggregateAdapter);
        // Only pull-to-refresh is used; the task fetches the whole list in one request with no
        // paging.
        notificationListView.enableLoadMore(false);
        notificationListView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotificationAggregatesTask.execute();
            }
        });
        notificationTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotifications();
            }
        });
        privateMsgTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivateMsgs();
            }
        });
        notificationHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NotificationMoreActivity.class));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated follows onViewCreated, and the refresh listener set there needs this
        // task.
        loadNotificationAggregatesTask = new LoadNotificationAggregatesTask(getActivity());
        // A private-message tab restored with the activity is taken over, in the state it had.
        privateMsgFragment = (PrivateMsgFragment) getActivity().getSupportFragmentManager().findFragmentByTag(PRIVATE_MSG_FRAGMENT_TAG);
        // A restored tab that is visible reopens the private messages; a hidden one, or none,
        // leaves the notifications open.
        if (privateMsgFragment != null && !privateMsgFragment.isHidden()) {
            showPrivateMsgs();
        } else {
            showNotifications();
        }
        // Fills the badges at once instead of waiting for the next count update.
        updateNotificationCount();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again: the open tab is reloaded when it has something new.
        if (!hidden && getActivity() != null) {
            AppUnreadNotificationCount unreadNotificationCount = getUnreadNotificationCount();
            if (isShowingPrivateMsgs()) {
                // Only the open pane is reloaded here, and only when its own count is above zero.
                if (unreadNotificationCount.getNumMsg() > 0) {
                    privateMsgFragment.updateChatInfoList();
                }
            } else if (unreadNotificationCount.getNotificationCount() > 0) {
                notificationListView.fakePullRefresh();
            }
        }
    }

    private boolean isShowingPrivateMsgs() {
        // GONE means the private-message pane is showing, since showPrivateMsgs is the only place
        // that hides this layout.
        return notificationLayout.getVisibility() != View.VISIBLE;
    }

    private void showNotifications() {
        // A tab never opened stays null; it is not created just to be hidden.
        if (privateMsgFragment != null && !privateMsgFragment.isHidden()) {
            getActivity().getSupportFragmentManager().beginTransaction().hide(privateMsgFragment).commit();
        }
        notificationLayout.setVisibility(View.VISIBLE);
        notificationTab.setSelected(true);
        privateMsgTab.setSelected(false);
        // Loaded when there is something new, or nothing was shown yet.
        if ((getUnreadNotificationCount().getNotificationCount() > 0 || notificationAggregateAdapter.getCount() == 0)
                && !notificationListView.isRefreshing()) {
            // Skipped while a refresh runs, so the one shared task is not started again before it
            // ends.
            notificationListView.fakePullRefresh();
        }
    }

    private void showPrivateMsgs() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // First opening: the fragment is created and added under the tag into
        // private_msg_container, so a restored activity can find it again.
        if (privateMsgFragment == null) {
            privateMsgFragment = new PrivateMsgFragment();
            fragmentManager.beginTransaction().add(R.id.private_msg_container, privateMsgFragment, PRIVATE_MSG_FRAGMENT_TAG).commit();
        } else if (privateMsgFragment.isHidden()) {
            // Shown only when hidden; a visible one needs no transaction.
            fragmentManager.beginTransaction().show(privateMsgFragment).commit();
        }
        notificationLayout.setVisibility(View.GONE);
        notificationTab.setSelected(false);
        privateMsgTab.setSelected(true);
    }

    /**
     * The private-message tab, once it was opened; null before.
     */
    public Fragment getCurrentFragment() {
        return privateMsgFragment;
    }

    public void enableDiscussGroup() {
        // Before the view exists there is no menu to show; onViewCreated asks MainActivity for the
        // same setting then.
        if (viewCreated) {
            discussMenu.setVisibility(View.VISIBLE);
        }
    }

    private AppUnreadNotificationCount getUnreadNotificationCount() {
        // The counts live in the application and are read by the other main-screen fragments too;
        // this needs an attached activity.
        return ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount();
    }

    /* implements NotificationUpdateCallback */
    @Override
    public void updateNotificationCount() {
        // Both checks are needed: the badges are views, and the counts are reached through the
        // activity.
        if (getActivity() != null && viewCreated) {
            AppUnreadNotificationCount unreadNotificationCount = getUnreadNotificationCount();
            // Each badge follows its own count, while the private-message count is written as a
            // number.
            Utils.setVisibilityByCount(noticeImage, unreadNotificationCount.getNumFollowNotification());
            Utils.setVisibilityByCount(groupNoticeImage, unreadNotificationCount.getDiscussGroupNotificationCount());
            Utils.setVisibilityByCount(notificationTabNotice, unreadNotificationCount.getNotificationCount());
            Utils.setViewNum(privateMsgCount, unreadNotificationCount.getNumMsg());
        }
    }

    /* implements CommentHandlerCreator */
    @Override
    public void clickOnComment(View clickedView) {
        if (commentHandler == null) {
            // This fragment is passed as the callback, so deletes and likes come back to the two
            // methods below.
            commentHandler = new CommentHandler(getActivity(), userService, loadUserDetailInfoTask, this);
        }
        commentHandler.clickOnComment(clickedView);
    }

    /* implements CommentOperationCallback: the comment leaves its article, and an article left
     * with nothing to show leaves the list. */
    @Override
    public void onCommentDeleted(String commentId) {
        // Iterator.remove lets groups and aggregates be dropped while the lists are walked.
        for (Iterator<MobileNotificationAggregate> aggregates = notificationAggregateAdapter.getNotificationAggregates().iterator(); aggregates.hasNext();) {
            MobileNotificationAggregate aggregate = aggregates.next();
            // Only update aggregates hold comment groups; other kinds are passed over.
            if (aggregate instanceof MobileUpdateNotificationAggregate) {
                MobileUpdateNotificationAggregate updateAggregate = (MobileUpdateNotificationAggregate) aggregate;
                for (Iterator<MobileCommentNotificationGroup> groups = updateAggregate.getCommentNotificationGroups().iterator(); groups.hasNext();) {
                    // Every group for the deleted comment is removed, not only the first.
                    if (commentId.equals(groups.next().getDetail().getComment().getId())) {
                        groups.remove();
                    }
                }
                // An article is dropped only when it has neither comment groups nor like
                // notifications left; one deleted comment beside two likes keeps it.
                if (updateAggregate.getCommentNotificationGroups().isEmpty() && updateAggregate.getItemLikeNotifications().isEmpty()) {
                    aggregates.remove();
                }
            }
        }
        notificationAggregateAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCommentLiked(MobileCommentDetail commentDetail) {
        // The like is flipped first and the count then moves by the new state: an unliked comment
        // with 3 likes becomes liked with 4, and flipping again gives 3.
        commentDetail.setLikedByLogin(!commentDetail.isLikedByLogin());
        commentDetail.setLikeCount(commentDetail.getLikeCount() + (commentDetail.isLikedByLogin() ? 1 : -1));
        notificationAggregateAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the aggregated notifications; the server counts them as read from then on.
     */
    private class LoadNotificationAggregatesTask extends QualetoAsyncTask<List<MobileNotificationAggregate>> {

        protected LoadNotificationAggregatesTask(Context context) {
            super(context);
        }

        @Override
        public List<MobileNotificationAggregate> call() throws Exception {
            return httpHelper.get("notification", Collections.<String, Object>emptyMap(),
                    new TypeReference<ArrayList<MobileNotificationAggregate>>() {
                    }, "notificationAggregates");
        }

        @Override
        protected void onSuccess(List<MobileNotificationAggregate> notificationAggregates) throws Exception {
            notificationAggregateAdapter.setNotificationAggregates(notificationAggregates);
            // The empty hint shows only when the server returned no aggregates.
            emptyNotification.setVisibility(notificationAggregates.isEmpty() ? View.VISIBLE : View.GONE);
            // New followers stay counted until the fan list is opened.
            getUnreadNotificationCount().setNotificationCount(0);
            ((DataChangeListener) getActivity()).onDataChanged();
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Ends the pull-to-refresh state whether the load succeeded or failed.
            notificationListView.onRefreshComplete();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            // Only a toast is shown; the list keeps what it showed before.
            contextToast.show(R.string.load_notifications_error, Toast.LENGTH_SHORT);
        }
    }
}
