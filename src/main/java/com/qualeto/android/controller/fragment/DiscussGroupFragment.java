package com.qualeto.android.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

import java.util.Arrays;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * The right-hand menu of the main screen: my threads and my replies, each with the number of
 * comments the login user has not read in them, and my groups. The entries call MainActivity's
 * handlers, which start the screens through this fragment so their results come back here. An
 * update or reset asked for before the view exists is run once it does.
 */
public class DiscussGroupFragment extends RoboFragment implements NotificationUpdateCallback {
    private static final String URL_UNREAD_COUNT = "discuss/user/unread-count";
    private static final String FIELD_THREADS_UNREAD = "numUnreadThreadComments";
    private static final String FIELD_REPLIES_UNREAD = "numUnreadRepliedComments";

    @Inject
    private UserService userService;

    @InjectView(R.id.my_threads_unread_count)
    private TextView myThreadsUnreadCount;

    @InjectView(R.id.my_replies_unread_count)
    private TextView myRepliesUnreadCount;

    @InjectView(R.id.discuss_login_hint)
    private TextView loginHint;

    /**
     * True from onViewCreated until onDestroyView; the injected views are used only while it is
     * set.
     */
    private boolean viewCreated;

    /**
     * Set when an update or reset came before the view existed; the view then shows the state of
     * the login at that time.
     */
    private boolean updatePending;

    /**
     * The discussion count the menu was last loaded for; -1 when it is not known.
     */
    private int discussGroupNotificationCount = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discuss_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before the pending check, so the deferred update runs now instead of being deferred
        // again.
        viewCreated = true;
        if (updatePending) {
            updateDiscussGroupInfos();
        }
    }

    @Override
    public void onDestroyView() {
        // Once cleared, a task finishing later leaves the views alone.
        viewCreated = false;
        super.onDestroyView();
    }

    /**
     * Loads the unread counts of my threads and my replies, or shows the login hint when nobody
     * is logged in.
     */
    public void updateDiscussGroupInfos() {
        // The task needs the activity as its context; without it or without the view, the update
        // waits for onViewCreated.
        if (!viewCreated || getActivity() == null) {
            updatePending = true;
            return;
        }
        updatePending = false;
        // Logged out: the reset clears the counts and shows the hint instead of loading.
        if (!userService.isLoggedIn()) {
            resetMyDiscussGroupInfos();
            return;
        }
        loginHint.setVisibility(View.GONE);
        new LoadDiscussGroupInfosTask(getActivity()).execute();
    }

    /**
     * Clears what the menu shows of the previous login user.
     */
    public void resetMyDiscussGroupInfos() {
        // Forgotten, so the next count from the unread service triggers a load even when it equals
        // the old one.
        discussGroupNotificationCount = -1;
        // Without views this only marks the update; onViewCreated then runs
        // updateDiscussGroupInfos, which resets again if nobody is logged in.
        if (!viewCreated) {
            updatePending = true;
            return;
        }
        Utils.setViewNum(myThreadsUnreadCount, 0);
        Utils.setViewNum(myRepliesUnreadCount, 0);
        // The hint follows the login at reset time, so it stays hidden while someone is logged in.
        loginHint.setVisibility(userService.isLoggedIn() ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the counts again when the discussion count from the unread service has changed.
     */
    @Override
    public void updateNotificationCount() {
        Activity activity = getActivity();
        if (activity instanceof MainActivity && viewCreated
                && ((MainActivity) activity).isDicussGroupEnabled() && userService.isLoggedIn()) {
            int count = ((MainApplication) activity.getApplication()).getUnreadNotificationCount()
                    .getDiscussGroupNotificationCount();
            // Only a changed count costs a request; the same count again leaves the menu as it is.
            if (count != discussGroupNotificationCount) {
                discussGroupNotificationCount = count;
                updateDiscussGroupInfos();
            }
        }
    }

    /**
     * The thread lists and my groups answer RESULT_OK when what the menu shows may have changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            updateDiscussGroupInfos();
        }
    }

    private class LoadDiscussGroupInfosTask extends QualetoAsyncTask<JsonNode> {
        @Inject
        private HttpHelper httpHelper;

        protected LoadDiscussGroupInfosTask(Context context) {
            super(context);
            // The menu is not in front: a network error is logged, not shown.
            setBackgroudWork(true);
        }

        @Override
        public JsonNode call() throws Exception {
            return httpHelper.get(URL_UNREAD_COUNT, new HashMap<String, Object>(),
                    Arrays.asList(FIELD_THREADS_UNREAD, FIELD_REPLIES_UNREAD));
        }

        @Override
        protected void onSuccess(JsonNode node) throws Exception {
            // The view or the login may have gone while the request ran; then nothing is shown or
            // stored.
            if (viewCreated && userService.isLoggedIn()) {
                int threads = node.get(FIELD_THREADS_UNREAD).asInt();
                int replies = node.get(FIELD_REPLIES_UNREAD).asInt();
                Utils.setViewNum(myThreadsUnreadCount, threads);
                Utils.setViewNum(myRepliesUnreadCount, replies);
                // Stored as the sum, so a later count from the unread service equal to it does not
                // load again.
                discussGroupNotificationCount = threads + replies;
            }
        }
    }
}
