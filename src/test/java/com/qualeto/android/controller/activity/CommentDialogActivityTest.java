/*
 * Tests the conversation screen for a reply chain on article i2. Before each test the comment
 * screen opens, the user signs in and the conversation entry is picked from the first site
 * comment's menu. The chain list is read by building row views from its adapter. Taps on those
 * rows open each comment's menu, and the resulting changes in list count, row text and server data
 * are asserted.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.CommentScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.SITE.app_ewvREMV.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * The conversation of c15 (周明), which replies to c14 (林小雨), which replies to c13 (周明), opened
 * from the comment menu on article i2 where c15 is the first comment.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentDialogActivityTest {
	private StubServer server;
	private AppHost host = new AppHost();
	private CommentDialogActivity dialog;
	private ListView list;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void openConversation() throws Exception {
		server = TestSupport.server();
		CommentFragmentActivity screen = open(host, "i2", 4, 2);
		signIn(host, screen, "lin", "secret1");
		screen.clickOnComment(row(showTab(screen, 1), 0).findViewById(R.id.container));
		pick("查看对话");
		dialog = (CommentDialogActivity) await(host);
		list = (ListView) dialog.findViewById(R.id.comment_list);
	}

	private View bubble(int position) {
		// Builds a fresh row from the adapter without a recycled view, so it always reflects the
		// adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private void shows(int position, String start, String end) {
		String shown = texts(bubble(position));
		// Only the start and end of a row's joined texts are checked; on failure the full text is
		// the message.
		assertTrue(shown, shown.startsWith(start) && shown.endsWith(end));
	}

	private void tap(int position) {
		dialog.clickOnComment(bubble(position).findViewById(R.id.content_container));
	}

	@Test
	public void showsTheChainAndTakesUserTapsLikesRepliesAndDeletes() throws Exception {
		assertTrue(texts(dialog.getWindow().getDecorView()).startsWith("查看对话|"));
		assertEquals(3, list.getCount());
		shows(0, "1|周明|", "|这次的政策调整影响会很大。|");
		shows(1, "林小雨|", "|影响主要在哪些方面？|");
		// Rows run from the oldest comment of the chain to the newest, so position 2 is c15 and
		// position 0 is c13.
		shows(2, "2|周明|", "|首先是中小企业的融资成本。|");
		bubble(0).findViewById(R.id.avatar_layout_left).performClick();
		assertTrue(texts(await(host).getWindow().getDecorView()).startsWith("周明的主页|"));
		host.back();
		assertSame(dialog, await(host));

		tap(2);
		assertEquals("回复周明|取消赞|赞过的人|查看对话|取消|", menuItems());
		pick("取消赞");
		await(host);
		// Unliking c15 removes the signed-in user from likedBy, leaving one liker, which the row's
		// like count must show.
		assertEquals("[\"u3\"]", comment(server, "c15").get("likedBy").toString());
		assertEquals("1", ((TextView) bubble(2).findViewById(R.id.num_likes)).getText().toString());

		tap(0);
		pick("回复周明");
		CommentActivity editor = (CommentActivity) await(host);
		((TextView) editor.findViewById(R.id.edit_box)).setText("好的");
		editor.clickOnPublish();
		goOn(host);
		assertSame(dialog, host.top());
		// A reply to the chain's first comment is added as a fourth row at the end and stored as a
		// reply to c13.
		assertEquals(4, list.getCount());
		shows(3, "林小雨|", "|好的|");
		assertEquals("@周明:好的|c13", last(server));

		// deleting my c14 breaks the chain: reloaded, c15 stands alone
		tap(1);
		assertEquals("删除评论|查看对话|取消|", menuItems());
		pick("删除评论");
		await(host);
		assertNull(comment(server, "c14"));
		// Reloading after c14 is deleted leaves only c15's row.
		assertEquals(1, list.getCount());
	}

	@Test
	public void replyAnsweredBeforeTheRecreatedDialogHasLoadedIsLeftToTheLoad() throws Exception {
		// The stand-in holds the reload until the reply's result is in.
		synchronized (server) {
			dialog = (CommentDialogActivity) host.recreate();
			// Delivers an editor result for c99 with request code 1 while the recreated dialog has
			// not finished loading.
			dialog.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("commentId", "c99").putExtra("comment", "好的"));
		}
		await(host);
		// The chain keeps its three rows: a result that arrives before the load is not added again
		// on top of the loaded list.
		assertEquals(3, ((ListView) dialog.findViewById(R.id.comment_list)).getCount());
	}
}
