package com.qualeto.android.controller.activity;

import static com.qualeto.android.UpdatesScreens.clickRow;
import static com.qualeto.android.UpdatesScreens.openChannel;
import static com.qualeto.android.UpdatesScreens.row;
import static com.qualeto.android.UpdatesScreens.rowWith;
import static com.qualeto.android.UpdatesScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.fragment.NotificationTabFragment;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PrivateMsgReceiverListActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Test
	public void aReceiverPickedUnderItsSectionGetsTheChatAndTheListShowsIt() throws Exception {
		StubServer server = TestSupport.server();
		ObjectNode follow = server.array("follows").addObject();
		follow.put("from", "lin");
		follow.put("to", "old");
		follow.put("time", System.currentTimeMillis());
		AppHost host = new AppHost();
		host.launch();
		MainActivity main = (MainActivity) host.settle(2500, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
		openChannel(host, main, ChannelItem.NOTIFICATION);
		NotificationTabFragment tab = main.getFragment(NotificationTabFragment.class);
		tab.getView().findViewById(R.id.private_msg_tab).performClick();
		host.settle(500, 10000);
		XListView chats = (XListView) tab.getCurrentFragment().getView().findViewById(R.id.chat_info_list);
		TestSupport.idleUntil(() -> chats.getAdapter().getCount() > 3 && !chats.isRefreshing(), 10000);

		row(chats, 1).findViewById(R.id.write_private_msg).performClick();
		Activity receivers = host.settle(800, 10000);
		assertTrue(receivers instanceof PrivateMsgReceiverListActivity);
		ListView list = (ListView) receivers.findViewById(R.id.receiver_list);
		TestSupport.idleUntil(() -> list.getAdapter() != null, 10000);
		assertEquals("最近联系人 | 陈思 | ", text(row(list, 0)));
		assertEquals("周明 | ", text(row(list, 1)));
		assertEquals("无觅客服 | ", text(row(list, 2)));
		assertEquals("我关注的人 | _old4 | ", text(row(list, 3)));
		assertEquals(4, list.getAdapter().getCount());

		clickRow(list, 3);
		Activity chat = host.settle(800, 10000);
		assertTrue(chat instanceof MessageDetailActivity);
		assertTrue(receivers.isFinishing());
		((EditText) chat.findViewById(R.id.message_edit_box)).setText("好久不见");
		chat.findViewById(R.id.send).performClick();
		host.settle(800, 10000);
		assertEquals("u4", server.array("messages").get(server.array("messages").size() - 1).get("receiverId").asText());

		host.back();
		host.settle(800, 10000);
		assertTrue(host.top() instanceof MainActivity);
		TestSupport.idleUntil(() -> rowWith(chats, "_old4") == 2 && !chats.isRefreshing(), 10000);
		assertTrue(text(row(chats, 2)).endsWith("_old4 | 好久不见 | 共1条 | "));
	}
}
