package com.qualeto.android.service;

import static com.qualeto.android.TestSupport.*;
import static com.qualeto.android.UpdatesScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.fragment.NotificationTabFragment;
import com.qualeto.android.controller.fragment.UpdateFragment;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.XListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnreadNotificationServiceTest {
	private AppHost host = new AppHost();
	private MainActivity main;
	private AppUnreadNotificationCount counts;

	@BeforeClass
	public static void startServer() throws Exception {
		server();
	}

	@Before
	public void setUp() throws Exception {
		server();
		main = launch(host, true);
		counts = ((MainApplication) main.getApplication()).getUnreadNotificationCount();
	}

	/** Started as MainActivity.init starts it; its first poll brings lin's new follower. */
	private UnreadNotificationService startService() throws Exception {
		UnreadNotificationService service = Robolectric.buildService(UnreadNotificationService.class).create().startCommand(0, 1).get();
		idleUntil(() -> counts.getNumFollowNotification() == 1, 20000);
		return service;
	}

	private static void nextPoll() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void everyPollReachesTheTopBarsOfTheUpdatesAndNotificationsChannels() throws Exception {
		startService();
		openChannel(host, main, ChannelItem.NOTIFICATION);
		View tab = main.getFragment(NotificationTabFragment.class).getView();
		loaded((XListView) tab.findViewById(R.id.notification_list));
		openChannel(host, main, ChannelItem.UPDATE);
		View dot = main.getFragment(UpdateFragment.class).getView().findViewById(R.id.notice);
		int messages = counts.getNumMsg();
		postAs("zhou@example.com", "secret2", "comment/add", "id", "i1", "c", "同意楼上", "rcid", "c1");
		postAs("zhou@example.com", "secret2", "message/add", "u", "林小雨", "c", "在吗？");
		nextPoll();
		idleUntil(() -> counts.getNotificationCount() == 1 && counts.getNumMsg() == messages + 1, 20000);
		assertEquals(View.VISIBLE, dot.getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.notification_tab_notice).getVisibility());
		assertEquals(messages + 1 + " | ", text(tab.findViewById(R.id.private_msg_count)));
	}

	@Test
	public void stopsOnLogoutAndWhenNoScreenIsLeft() throws Exception {
		UnreadNotificationService first = startService();
		nextPoll();
		assertFalse(shadowOf(first).isStoppedBySelf());
		inject(UserService.class).logoutAndClean();
		nextPoll();
		assertTrue(shadowOf(first).isStoppedBySelf());

		login(main, "lin@example.com", "secret1");
		UnreadNotificationService second = startService();
		main.finish();
		host.settle(500, 5000);
		nextPoll();
		assertTrue(shadowOf(second).isStoppedBySelf());
	}
}
