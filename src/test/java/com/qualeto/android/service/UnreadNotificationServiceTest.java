package com.qualeto.android.service;

import static com.qualeto.android.TestSupport.*;
import static com.qualeto.android.UpdatesScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.NotificationTabFragment;
import com.qualeto.android.controller.fragment.UpdateFragment;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.XListView;

import java.time.Duration;
import java.util.Collections;

import stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test logs in, lets the polls run on the main looper and checks where the unread counts show
 * up.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreadNotificationServiceTest {
	private AppHost host = new AppHost();
	private MainActivity main;
	private AppUnreadNotificationCount counts;
	private UnreadNotificationService service;
	private StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server is started once for the class. setUp asks for it again to keep a handle on
		// its request log.
		server();
	}

	@Before
	public void setUp() throws Exception {
		server = server();
		main = launch(host, false);
		counts = ((MainApplication) main.getApplication()).getUnreadNotificationCount();
		// Started as MainActivity.init starts it, while nobody is logged in.
		service = Robolectric.buildService(UnreadNotificationService.class).create().startCommand(0, 1).get();
	}

	/**
	 * This is 61 s of main-looper time, so any poll that is due within a minute runs.
	 */
	private static void nextPoll() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void everyPollReachesTheTopBarsOfTheUpdatesAndNotificationsChannels() throws Exception {
		login(main, "lin@example.com", "secret1");
		nextPoll();
		// The first poll's counts are awaited before the channels open. That way the numbers read
		// below are taken before the new comment and message exist.
		idleUntil(() -> counts.getNumFollowNotification() == 1, 20000);
		openChannel(host, main, ChannelItem.NOTIFICATION);
		View tab = main.getFragment(NotificationTabFragment.class).getView();
		loaded((XListView) tab.findViewById(R.id.notification_list));
		openChannel(host, main, ChannelItem.UPDATE);
		View dot = main.getFragment(UpdateFragment.class).getView().findViewById(R.id.notice);
		// This is the baseline: after the next poll exactly one more private message is expected.
		int messages = counts.getNumMsg();
		postAs("zhou@example.com", "secret2", "comment/add", "id", "i1", "c", "同意楼上", "rcid", "c1");
		postAs("zhou@example.com", "secret2", "message/add", "u", "林小雨", "c", "在吗？");
		nextPoll();
		idleUntil(() -> counts.getNotificationCount() == 1 && counts.getNumMsg() == messages + 1, 20000);
		assertEquals(View.VISIBLE, dot.getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.notification_tab_notice).getVisibility());
		// The label is the count followed by " | ". With 4 messages before, the expected text is
		// "5 | ".
		assertEquals(messages + 1 + " | ", text(tab.findViewById(R.id.private_msg_count)));
	}

	@Test
	public void aLoginFromTheLoginScreenReachesTheMenuBadgeUntilLogoutAndItStopsWithTheLastScreen() throws Exception {
		openChannel(host, main, ChannelItem.NOTIFICATION);
		Activity login = host.top();
		assertTrue(login instanceof LoginActivity);
		logInOnScreen(login, "lin@example.com", "secret1");
		host.settle(500, 10000);
		main = (MainActivity) host.top();

		nextPoll();
		// The badge sits in the fourth row of the channel list.
		TextView badge = (TextView) main.getFragment(ChannelListFragment.class).getListView().getChildAt(3)
				.findViewById(R.id.unread_notification_count);
		idleUntil(() -> badge.getVisibility() == View.VISIBLE, 20000);
		assertEquals(String.valueOf(counts.getUnreadNotificationCount()), badge.getText().toString());

		inject(UserService.class).logoutAndClean();
		// Requests are counted just before the poll that follows logout. An equal count afterwards
		// means a logged-out poll asks nothing, while the service keeps running.
		int asked = Collections.frequency(server.requestLog(), "GET notification/count");
		nextPoll();
		assertEquals(asked, Collections.frequency(server.requestLog(), "GET notification/count"));
		assertFalse(shadowOf(service).isStoppedBySelf());

		// Every screen is finished. Only once none is left does the next poll stop the service
		// itself.
		while (host.top() != null) {
			host.top().finish();
			host.settle(500, 5000);
		}
		nextPoll();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
