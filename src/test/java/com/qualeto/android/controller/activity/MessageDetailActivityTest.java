/*
 * Exercises MessageDetailActivity, the private chat screen, against the stub server. It covers
 * paging in older messages, sending, deleting, clearing the box, the local and server-side content
 * checks, and the feedback copy made for customer service. setUp launches the main screen, and
 * openChat starts the chat by its URI. chatShown then captures the screen and its XListView and
 * waits for the first load, after which send, pullOlder and bubbles drive and read it.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.TestSupport.*;
import static com.qualeto.android.UpdatesScreens.*;
import static com.qualeto.android.controller.activity.CommentScreens.pick;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.widget.EditText;

import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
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
	private AppHost host = new AppHost();
	private MainActivity main;
	private MessageDetailActivity chat;
	private XListView list;

	@BeforeClass
	public static void startServer() throws Exception {
		server();
	}

	@Before
	public void setUp() throws Exception {
		server = server();
		main = launch(host, true);
	}

	/** The chat with the user, started as the app starts it. */
	private void openChat(String screenName) throws Exception {
		Bundle with = new Bundle();
		with.putString("screenName", screenName);
		host.start(Utils.createIntent(main, R.string.uri_message_detail_component, with), 43);
		chatShown();
	}

	private void chatShown() throws Exception {
		chat = host.waitFor(MessageDetailActivity.class, 10000);
		list = (XListView) chat.findViewById(R.id.msg_list);
		// The first page is in place once the list stops refreshing.
		idleUntil(() -> !list.isRefreshing(), 20000);
	}

	/** Types and sends; what passes this screen's checks goes out, and the box empties once answered. */
	private void send(String text, boolean out) throws Exception {
		EditText box = (EditText) chat.findViewById(R.id.message_edit_box);
		box.setText(text);
		chat.findViewById(R.id.send).performClick();
		// A refused message leaves the box filled, so for calls with out false the wait returns at
		// once.
		idleUntil(() -> !out || box.length() == 0, 20000);
	}

	private void pullOlder() throws Exception {
		list.fakePullRefresh();
		idleUntil(() -> !list.isRefreshing(), 20000);
	}

	/** The bubbles' contents, oldest first. */
	private List<String> bubbles() {
		List<String> contents = new ArrayList<String>();
		// The adapter's first and last positions are skipped: a count of 12 yields positions 1 to
		// 10, ten bubbles.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			contents.add(((MobilePrivateMsg) list.getAdapter().getItem(i)).getContent());
		}
		return contents;
	}

	@Test
	public void chatFromTheListPagesOlderOnceEachSendsDeletesClearsAndTheListFollows() throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("周末一起去看那个科技展吗？", "好啊，周六上午怎么样？", "行，到时候门口见。"));
		for (int i = 1; i <= 15; i++) {
			// Fifteen messages x1 to x15 alternate direction between u1 and u2, with times rising
			// with i. %1$d reuses i, so i = 3 gives id x3, sender u2, receiver u1, content 消息3,
			// and i = 4 gives sender u1, receiver u2.
			server.array("messages").add(new ObjectMapper().readTree(String.format(
					"{\"id\":\"x%d\",\"senderId\":\"u%d\",\"receiverId\":\"u%d\",\"content\":\"消息%1$d\",\"creationTime\":%d}",
					i, 1 + i % 2, 2 - i % 2, 1719000000000L + i)));
			all.add("消息" + i);
		}
		XListView chats = openChats(host, main);
		clickRow(chats, rowWith(chats, "周明"));
		chatShown();
		assertFalse(list.isLoadMoreEnabled());
		// Of the 18 messages only the newest ten show at first (positions 8 to 17 of all), and
		// load-more is off.
		assertEquals(all.subList(8, 18), bubbles());

		send("新消息A", true);
		all.add("新消息A");
		assertEquals(all.subList(8, 19), bubbles());
		// One pull brings in all 19. A second pull finds nothing older and says so by toast, and
		// no feedback goes out for an ordinary contact.
		pullOlder();
		assertEquals(all, bubbles());
		pullOlder();
		assertEquals("没有更早的私信了", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.array("feedbacks").size());

		// Row 1 is the oldest bubble, all.get(0). Deleting it leaves 18, all.subList(1, 19), and
		// the server marks that message as deleted by u1 alone.
		row(list, 1).findViewById(R.id.content_container).performClick();
		pick("删除这条私信");
		idleUntil(() -> bubbles().size() == 18, 20000);
		assertEquals(all.subList(1, 19), bubbles());
		assertEquals("[\"u1\"]", server.find("messages", "id", "m2").get("deletedBy").toString());

		EditText box = (EditText) chat.findViewById(R.id.message_edit_box);
		box.setText("写了一半");
		chat.findViewById(R.id.clear).performClick();
		assertEquals("", box.getText().toString());

		host.back();
		host.waitFor(MainActivity.class, 10000);
		loaded(chats);
		// Back on the chat list, the contact's row ends with the newest message and the count of
		// 18.
		assertTrue(text(row(chats, rowWith(chats, "周明"))).endsWith("周明 | 新消息A | 共18条 | "));
	}

	@Test
	public void emptyAndOverlongMessagesAreRefusedHereAndTheServersRefusalIsShown() throws Exception {
		openChat("周明");
		int stored = server.array("messages").size();
		int shown = bubbles().size();
		EditText box = (EditText) chat.findViewById(R.id.message_edit_box);
		send("", false);
		// An empty box is refused through the field's error, not a toast.
		assertEquals("内容不能为空", box.getError().toString());
		// 301 characters is one over the limit and is refused here with a toast.
		send(StringUtils.repeat("字", 301), false);
		assertEquals("私信不能超过300字", ShadowToast.getTextOfLatestToast());
		// Blanks pass here (they count), and the server's answer is shown.
		send("   ", true);
		assertEquals("私信内容不能为空", ShadowToast.getTextOfLatestToast());
		// None of the three attempts stored or showed a message.
		assertEquals(stored, server.array("messages").size());
		assertEquals(shown, bubbles().size());
	}

	@Test
	public void aMessageToCustomerServiceAlsoGoesOutAsFeedbackWithTheAppsIds() throws Exception {
		openChat(BaseMessageDetailActivity.CUSTOM_SERVICE_SCREEN_NAME);
		// 290 characters and the app's suffix make more than 300.
		send(StringUtils.repeat("字", 290), false);
		assertEquals("私信不能超过300字", ShadowToast.getTextOfLatestToast());
		send("打开文章时闪退了", true);
		idleUntil(() -> server.array("feedbacks").size() == 1, 20000);

		// The stored text is the typed text plus the app's 17-character suffix: 8 + 17 = 25,
		// whereas 290 + 17 = 307 is over 300.
		String content = "打开文章时闪退了「发自我的Android App」";
		JsonNode feedback = server.array("feedbacks").get(0);
		assertEquals(content, feedback.get("content").asText());
		Bundle ids = inject(ApplicationInfoService.class).getMetaData();
		// The feedback info ends with the two ids taken from the app's metadata.
		assertTrue(feedback.get("info").asText().endsWith("【app_id】" + ids.get("QUALETO_AUTO_APP_ID") + "\n【qualeto_id】" + ids.get("QUALETO_ID")));
		// The message itself goes to u5 and shows as the last bubble.
		assertEquals("u5", server.find("messages", "content", content).get("receiverId").asText());
		assertEquals(content, bubbles().get(bubbles().size() - 1));
	}
}
