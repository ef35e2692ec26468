package com.qualeto.android.controller.activity;

import static com.qualeto.android.UpdatesScreens.clickRow;
import static com.qualeto.android.UpdatesScreens.openChannel;
import static com.qualeto.android.UpdatesScreens.pickMenu;
import static com.qualeto.android.UpdatesScreens.row;
import static com.qualeto.android.UpdatesScreens.rowWith;
import static com.qualeto.android.UpdatesScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.fragment.NotificationTabFragment;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest {
	private StubServer server;
	private AppHost host;
	private MainActivity main;
	private MessageDetailActivity chat;
	private XListView list;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		host = new AppHost();
		host.launch();
		main = (MainActivity) host.settle(2500, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
	}

	private void openChat(String screenName) throws Exception {
		Bundle with = new Bundle();
		with.putString("screenName", screenName);
		host.start(Utils.createIntent(main, R.string.uri_message_detail_component, with), 43);
		chatOpened();
	}

	private void chatOpened() throws Exception {
		chat = (MessageDetailActivity) host.settle(500, 10000);
		list = (XListView) chat.findViewById(R.id.msg_list);
		TestSupport.idleUntil(() -> !list.isRefreshing(), 10000);
	}

	private void send(String text) throws Exception {
		((EditText) chat.findViewById(R.id.message_edit_box)).setText(text);
		chat.findViewById(R.id.send).performClick();
		host.settle(500, 10000);
	}

	/** The contents of the chat's bubbles, oldest first. */
	private List<String> bubbles() {
		List<String> contents = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			contents.add(((MobilePrivateMsg) list.getAdapter().getItem(i)).getContent());
		}
		return contents;
	}

	private long posts(String path) {
		return server.requestLog().stream().filter(("POST " + path)::equals).count();
	}

	@Test
	public void chatFromTheListPagesOlderOnceEachSendsDeletesClearsAndTheListFollows() throws Exception {
		for (int i = 1; i <= 15; i++) {
			ObjectNode message = server.array("messages").addObject();
			message.put("id", "x" + i);
			message.put("senderId", i % 2 == 0 ? "u1" : "u2");
			message.put("receiverId", i % 2 == 0 ? "u2" : "u1");
			message.put("content", "消息" + i);
			message.put("creationTime", 1719000000000L + i * 1000L);
			message.putArray("deletedBy");
		}
		openChannel(host, main, ChannelItem.NOTIFICATION);
		NotificationTabFragment tab = main.getFragment(NotificationTabFragment.class);
		tab.getView().findViewById(R.id.private_msg_tab).performClick();
		host.settle(500, 10000);
		XListView chats = (XListView) tab.getCurrentFragment().getView().findViewById(R.id.chat_info_list);
		TestSupport.idleUntil(() -> rowWith(chats, "周明") > 0, 10000);
		clickRow(chats, rowWith(chats, "周明"));
		chatOpened();
		List<String> all = new ArrayList<String>();
		all.add("周末一起去看那个科技展吗？");
		all.add("好啊，周六上午怎么样？");
		all.add("行，到时候门口见。");
		for (int i = 1; i <= 15; i++) {
			all.add("消息" + i);
		}
		assertEquals(all.subList(8, 18), bubbles());

		send("新消息A");
		all.add("新消息A");
		assertEquals(all.subList(8, 19), bubbles());
		list.fakePullRefresh();
		TestSupport.idleUntil(() -> !list.isRefreshing(), 10000);
		assertEquals(all, bubbles());
		list.fakePullRefresh();
		TestSupport.idleUntil(() -> !list.isRefreshing(), 10000);
		assertEquals("没有更早的私信了", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.array("feedbacks").size());

		row(list, 1).findViewById(R.id.content_container).performClick();
		pickMenu("删除这条私信");
		host.settle(500, 10000);
		assertEquals(all.subList(1, 19), bubbles());
		assertEquals("[\"u1\"]", server.find("messages", "id", "m2").get("deletedBy").toString());

		EditText box = (EditText) chat.findViewById(R.id.message_edit_box);
		box.setText("写了一半");
		chat.findViewById(R.id.clear).performClick();
		assertEquals("", box.getText().toString());

		host.back();
		host.settle(800, 10000);
		TestSupport.idleUntil(() -> !chats.isRefreshing(), 10000);
		assertTrue(text(row(chats, rowWith(chats, "周明"))).endsWith("周明 | 新消息A | 共18条 | "));
	}

	@Test
	public void emptyAndOverlongMessagesAreRefusedHereAndTheServersRefusalIsShown() throws Exception {
		openChat("周明");
		long before = posts("message/add");
		int shown = bubbles().size();
		EditText box = (EditText) chat.findViewById(R.id.message_edit_box);
		send("");
		assertEquals("内容不能为空", box.getError().toString());
		send(StringUtils.repeat("字", 301));
		assertEquals("私信不能超过300字", ShadowToast.getTextOfLatestToast());
		assertEquals(before, posts("message/add"));

		send("   ");
		assertEquals(before + 1, posts("message/add"));
		assertEquals("私信内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(shown, bubbles().size());
		assertEquals("", box.getText().toString());
	}

	@Test
	public void aMessageToCustomerServiceAlsoGoesOutAsFeedbackWithTheAppsIds() throws Exception {
		openChat(BaseMessageDetailActivity.CUSTOM_SERVICE_SCREEN_NAME);
		send(StringUtils.repeat("字", 290));
		assertEquals("私信不能超过300字", ShadowToast.getTextOfLatestToast());
		send("打开文章时闪退了");
		TestSupport.idleUntil(() -> server.array("feedbacks").size() == 1, 10000);

		String content = "打开文章时闪退了「发自我的Android App」";
		JsonNode feedback = server.array("feedbacks").get(0);
		assertEquals(content, feedback.get("content").asText());
		assertEquals("u1", feedback.get("userId").asText());
		Bundle ids = TestSupport.inject(ApplicationInfoService.class).getMetaData();
		assertTrue(feedback.get("info").asText().endsWith("【app_id】" + ids.get("QUALETO_AUTO_APP_ID") + "\n【qualeto_id】" + ids.get("QUALETO_ID")));
		JsonNode message = server.array("messages").get(server.array("messages").size() - 1);
		assertEquals(content, message.get("content").asText());
		assertEquals("u5", message.get("receiverId").asText());
		assertEquals(content, bubbles().get(bubbles().size() - 1));
	}
}
