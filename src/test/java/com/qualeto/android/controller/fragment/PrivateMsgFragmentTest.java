package com.qualeto.android.controller.fragment;

import static com.qualeto.android.UpdatesScreens.openChannel;
import static com.qualeto.android.UpdatesScreens.pickMenu;
import static com.qualeto.android.UpdatesScreens.postAs;
import static com.qualeto.android.UpdatesScreens.row;
import static com.qualeto.android.UpdatesScreens.rowWith;
import static com.qualeto.android.UpdatesScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.MessageDetailActivity;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.service.UnreadNotificationService;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PrivateMsgFragmentTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Test
	public void conversationsCountedListedRefreshedDeletedByLongPressAndOpened() throws Exception {
		StubServer server = TestSupport.server();
		AppHost host = new AppHost();
		host.launch();
		MainActivity main = (MainActivity) host.settle(2500, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
		postAs("zhou@example.com", "secret2", "message/add", "u", "林小雨", "c", "今晚有空吗？");
		Robolectric.buildService(UnreadNotificationService.class).create().startCommand(0, 1);
		AppUnreadNotificationCount counts = ((MainApplication) main.getApplication()).getUnreadNotificationCount();
		TestSupport.idleUntil(() -> counts.getNumMsg() == 3, 10000);
		openChannel(host, main, ChannelItem.NOTIFICATION);
		NotificationTabFragment tab = main.getFragment(NotificationTabFragment.class);
		TextView badge = (TextView) tab.getView().findViewById(R.id.private_msg_count);
		assertEquals("3", badge.getText().toString());

		tab.getView().findViewById(R.id.private_msg_tab).performClick();
		host.settle(500, 10000);
		XListView list = (XListView) tab.getCurrentFragment().getView().findViewById(R.id.chat_info_list);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 3 && !list.isRefreshing(), 10000);
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals("写私信 | ", text(row(list, 1)));
		assertTrue(text(row(list, 2)).endsWith("周明 | 今晚有空吗？ | 共4条 | "));
		assertTrue(text(row(list, 3)).contains("陈思 | "));
		assertTrue(text(row(list, 4)).contains("无觅客服 | "));

		postAs("chen@example.com", "secret3", "message/add", "u", "林小雨", "c", "明天见");
		list.fakePullRefresh();
		TestSupport.idleUntil(() -> !list.isRefreshing(), 10000);
		assertTrue(text(row(list, 2)).endsWith("陈思 | 明天见 | 共2条 | "));

		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, list.getAdapter().getItemId(2));
		pickMenu("删除与陈思的全部私信");
		TestSupport.idleUntil(() -> rowWith(list, "陈思") == -1, 10000);
		for (JsonNode message : server.array("messages")) {
			boolean withChen = message.path("senderId").asText().equals("u3") && message.path("receiverId").asText().equals("u1")
					|| message.path("senderId").asText().equals("u1") && message.path("receiverId").asText().equals("u3");
			assertEquals(withChen, message.path("deletedBy").toString().contains("u1"));
		}

		list.performItemClick(row(list, 2), 2, list.getAdapter().getItemId(2));
		Activity chat = host.settle(800, 10000);
		assertTrue(chat instanceof MessageDetailActivity);
		assertEquals("周明", chat.getIntent().getStringExtra("screenName"));
	}
}
