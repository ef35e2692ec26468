package com.qualeto.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;

import roboguice.service.RoboService;

/**
 * Asks the server for the login user's unread counts (new followers, private messages,
 * notifications and discussion group notifications) at once and then every minute, keeps them in
 * the application's AppUnreadNotificationCount and announces them with the local broadcast
 * unread_notification_count_received_action. While nobody is logged in it skips the request; it
 * stops itself once no screen of the app is left.
 */
public class UnreadNotificationService extends RoboService {
	private static final long POLL_INTERVAL_IN_MILLIS = 60 * 1000L;

	/** The context this object was injected into; start() starts the service from it. */
	@Inject
	private Context context;
	@Inject
	private UserService userService;
	@Inject
	private ActivityService activityService;
	@Inject
	private HttpHelper httpHelper;

	private Handler handler;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (noScreenLeft()) {
				stopSelf();
				return;
			}
			// While nobody is logged in it asks nothing and waits for a login.
			if (userService.isLoggedIn()) {
				new LoadUnreadCountTask().execute();
			}
			handler.postDelayed(this, POLL_INTERVAL_IN_MILLIS);
		}
	};

	/**
	 * Starts polling; when the service already runs, it polls again at once.
	 */
	public void start() {
		context.startService(new Intent(context, UnreadNotificationService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(poll);
		handler.post(poll);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(poll);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean noScreenLeft() {
		for (List<Activity> activities : activityService.getActivities().values()) {
			if (!activities.isEmpty()) {
				return false;
			}
		}
		return activityService.getRootActivity() == null;
	}

	private class LoadUnreadCountTask extends QualetoAsyncTask<JsonNode> {

		LoadUnreadCountTask() {
			super(UnreadNotificationService.this);
			setBackgroudWork(true);
		}

		@Override
		public JsonNode call() throws Exception {
			return httpHelper.get("notification/count", Collections.<String, Object>emptyMap());
		}

		@Override
		protected void onSuccess(JsonNode counts) throws Exception {
			// A reply that comes after a logout is dropped.
			if (!userService.isLoggedIn()) {
				return;
			}
			AppUnreadNotificationCount unreadNotificationCount = ((MainApplication) getApplication()).getUnreadNotificationCount();
			unreadNotificationCount.setNumFollowNotification(counts.path("numFollowNotification").asInt());
			unreadNotificationCount.setNumMsg(counts.path("numMsg").asInt());
			unreadNotificationCount.setNotificationCount(counts.path("notificationCount").asInt());
			unreadNotificationCount.setDiscussGroupNotificationCount(counts.path("discussGroupNotificationCount").asInt());
			LocalBroadcastManager.getInstance(UnreadNotificationService.this).sendBroadcast(
					new Intent(getString(R.string.unread_notification_count_received_action)));
		}
	}
}
