/*
 * Robolectric tests for the private message list, driven against the stub server returned by the
 * shared server() helper. The first test posts a message from another account and runs the unread
 * service. It then reads the badge count, opens the chat list, refreshes it, deletes one
 * conversation by long press and opens another. The second test uses the compose row to pick a
 * receiver from the sectioned picker, sends a first message and checks that the new chat appears
 * in the list.
 */
package com.qualeto.android.controller.fragment;

import static com.qualeto.android.TestSupport.*;
import static com.qualeto.android.UpdatesScreens.*;
import static com.qualeto.android.controller.activity.CommentScreens.pick;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.MessageDetailActivity;
import com.qualeto.android.controller.activity.PrivateMsgReceiverListActivity;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.service.UnreadNotificationService;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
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
		// Called once for the whole class; each test calls it again to get the handle it asserts
		// against.
		server();
	}

	@Test
	public void conversationsCountedListedRefreshedDeletedByLongPressAndOpened() throws Exception {
		StubServer server = server();
		AppHost host = new AppHost();
		MainActivity main = launch(host, true);
		postAs("zhou@example.com", "secret2", "message/add", "u", "林小雨", "c", "今晚有空吗？");
		// The service is built and given a single start command directly, which is what fills the
		// application's unread counts polled on the next lines.
		Robolectric.buildService(UnreadNotificationService.class).create().startCommand(0, 1);
		AppUnreadNotificationCount counts = ((MainApplication) main.getApplication()).getUnreadNotificationCount();
		// Polls for up to 20 seconds until the message count reaches 3, the value the badge must
		// then show.
		idleUntil(() -> counts.getNumMsg() == 3, 20000);
		openChannel(host, main, ChannelItem.NOTIFICATION);
		View badge = main.getFragment(NotificationTabFragment.class).getView().findViewById(R.id.private_msg_count);
		// Expected texts are each shown string followed by " | ", so a badge showing 3 reads "3 |
		// ".
		assertEquals("3 | ", text(badge));
		XListView list = openChats(host, main);
		// Opening the chat list hides the badge.
		assertEquals(View.GONE, badge.getVisibility());
		// Row 1 is the compose row, so conversations start at row 2, newest first, each ending
		// with its last message and total count.
		assertEquals("写私信 | ", text(row(list, 1)));
		assertTrue(text(row(list, 2)).endsWith("周明 | 今晚有空吗？ | 共4条 | "));
		assertTrue(text(row(list, 3)).contains("陈思 | ") && text(row(list, 4)).contains("无觅客服 | "));

		postAs("chen@example.com", "secret3", "message/add", "u", "林小雨", "c", "明天见");
		// The refresh must move the conversation that just got a message to the top, with its
		// count grown from 1 to 2.
		list.fakePullRefresh();
		loaded(list);
		assertTrue(text(row(list, 2)).endsWith("陈思 | 明天见 | 共2条 | "));

		// The long-click listener is called directly with position 2 and the adapter's id for it,
		// as a real long press would.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, list.getAdapter().getItemId(2));
		pick("删除与陈思的全部私信");
		// Deletion is asynchronous, so the test waits until no row names that contact.
		idleUntil(() -> rowWith(list, "陈思") == -1, 20000);
		for (JsonNode message : server.array("messages")) {
			// Sender and receiver ids are joined and must be exactly "u1u3" or "u3u1". For
			// example, a u3→u1 message gives "u3u1", so its deletedBy must contain u1. A u2→u1
			// message gives "u2u1", so its deletedBy must not.
			boolean withChen = (message.path("senderId").asText() + message.path("receiverId").asText()).matches("u1u3|u3u1");
			assertEquals(withChen, message.path("deletedBy").toString().contains("u1"));
		}

		// With the deleted conversation gone, row 2 is the first conversation again, and opening
		// it passes that user's screen name.
		clickRow(list, 2);
		assertEquals("周明", host.waitFor(MessageDetailActivity.class, 10000).getIntent().getStringExtra("screenName"));
	}

	/** The compose row: a receiver picked under its section gets a new chat, which joins the list. */
	@Test
	public void theComposeRowPicksAReceiverWhoseNewChatJoinsTheList() throws Exception {
		StubServer server = server();
		// Adds one follow record to the server data so that the picker's followed section has
		// exactly one person.
		ObjectNode follow = server.array("follows").addObject();
		follow.put("from", "lin");
		follow.put("to", "old");
		AppHost host = new AppHost();
		XListView chats = openChats(host, launch(host, true));
		row(chats, 1).findViewById(R.id.write_private_msg).performClick();
		PrivateMsgReceiverListActivity receivers = host.waitFor(PrivateMsgReceiverListActivity.class, 10000);
		ListView list = (ListView) receivers.findViewById(R.id.receiver_list);
		idleUntil(() -> list.getAdapter() != null, 20000);
		// Four rows: three recent contacts, then one followed user. Each section's title is part
		// of the first row of that section.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("最近联系人 | 陈思 | ", text(row(list, 0)));
		assertEquals("周明 | 无觅客服 | ", text(row(list, 1)) + text(row(list, 2)));
		assertEquals("我关注的人 | _old4 | ", text(row(list, 3)));

		// Row 3 is the followed user, whose first chat is started here.
		clickRow(list, 3);
		MessageDetailActivity chat = host.waitFor(MessageDetailActivity.class, 10000);
		// After settling, the picker must have finished itself once the chat opened.
		host.settle(500, 10000);
		assertTrue(receivers.isDestroyed());
		((EditText) chat.findViewById(R.id.message_edit_box)).setText("好久不见");
		chat.findViewById(R.id.send).performClick();
		idleUntil(() -> server.find("messages", "content", "好久不见") != null, 20000);
		// The server must record the message as sent to u4, the followed user's id.
		assertEquals("u4", server.find("messages", "content", "好久不见").get("receiverId").asText());
		host.back();
		host.waitFor(MainActivity.class, 10000);
		// Back on the main screen the chat list reloads. The new chat, with a count of 1, must
		// then sit at the top below the compose row.
		loaded(chats);
		assertTrue(text(row(chats, 2)).endsWith("_old4 | 好久不见 | 共1条 | "));
	}
}
