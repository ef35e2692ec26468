package com.qualeto.android.service;

import static com.qualeto.android.UpdatesScreens.openChannel;
import static com.qualeto.android.UpdatesScreens.postAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.UpdateFragment;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.service.UserService;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UnreadNotificationServiceTest {
	private AppHost host;
	private MainActivity main;
	private AppUnreadNotificationCount counts;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		host = new AppHost();
		host.launch();
		main = (MainActivity) host.settle(2500, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
		counts = ((MainApplication) main.getApplication()).getUnreadNotificationCount();
	}

	private ServiceController<UnreadNotificationService> startService() throws Exception {
		ServiceController<UnreadNotificationService> service = Robolectric.buildService(UnreadNotificationService.class).create().startCommand(0, 1);
		TestSupport.idleUntil(() -> counts.getNumFollowNotification() == 1, 10000);
		return service;
	}

	private static void nextPoll() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void countsReachTheChannelBadgeTopBarDotAndNewFanBadge() throws Exception {
		startService();
		int notifications = counts.getNotificationCount();
		int messages = counts.getNumMsg();
		postAs("zhou@example.com", "secret2", "comment/add", "id", "i1", "c", "同意楼上", "rcid", "c1");
		postAs("zhou@example.com", "secret2", "message/add", "u", "林小雨", "c", "在吗？");
		nextPoll();
		TestSupport.idleUntil(() -> counts.getNotificationCount() == notifications + 1 && counts.getNumMsg() == messages + 1, 10000);

		openChannel(host, main, ChannelItem.UPDATE);
		assertEquals(View.VISIBLE, main.getFragment(UpdateFragment.class).getView().findViewById(R.id.notice).getVisibility());
		ChannelListFragment channels = main.getFragment(ChannelListFragment.class);
		assertEquals("1", ((TextView) channels.getView().findViewById(R.id.new_fans_notification_count)).getText().toString());
		ChannelListAdapter adapter = channels.getChannelListAdapter();
		View row = adapter.getView(3, null, channels.getListView());
		assertEquals(ChannelItem.NOTIFICATION, adapter.getItem(3));
		assertEquals(String.valueOf(counts.getNotificationCount() + counts.getDiscussGroupNotificationCount() + messages + 1),
				((TextView) row.findViewById(R.id.unread_notification_count)).getText().toString());
	}

	@Test
	public void stopsOnLogoutAndWhenNoScreenIsLeft() throws Exception {
		ServiceController<UnreadNotificationService> first = startService();
		nextPoll();
		assertFalse(shadowOf(first.get()).isStoppedBySelf());
		TestSupport.inject(UserService.class).logoutAndClean();
		nextPoll();
		assertTrue(shadowOf(first.get()).isStoppedBySelf());

		TestSupport.login(main, "lin@example.com", "secret1");
		ServiceController<UnreadNotificationService> second = startService();
		main.finish();
		host.settle(500, 5000);
		nextPoll();
		assertTrue(shadowOf(second.get()).isStoppedBySelf());
	}
}
