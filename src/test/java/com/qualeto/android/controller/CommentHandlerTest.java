/*
 * Tests the menu that a comment row opens on the site tab of article i2's comment screen. Each
 * test taps a row through the activity's clickOnComment, reads the entries with menuItems, picks
 * one with pick and waits with await or goOn. It then checks the toast, the stub server's copy of
 * the comment and the row. Row positions 0, 2 and 3 map to c15, c16 and c14 in the order the class
 * comment gives.
 */
package com.qualeto.android.controller;

import static com.qualeto.android.controller.activity.CommentScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.activity.CommentDialogActivity;
import com.qualeto.android.controller.activity.CommentFragmentActivity;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.UserListActivity;
import com.qualeto.android.controller.fragment.CommentListFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The comment menu on the site tab of i2: c15 (a reply, 2 likes), c13, c16 (no likes), c14 (lin's reply). */
@RunWith(RobolectricTestRunner.class)
public class CommentHandlerTest {
	private StubServer server;
	/**
	 * JUnit builds a new instance for each test, so each test gets its own host.
	 */
	private AppHost host = new AppHost();
	private CommentFragmentActivity screen;
	private CommentListFragment site;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void openSiteTab() throws Exception {
		server = TestSupport.server();
		screen = open(host, "i2", 4, 2);
		// Tab index 1 is the site tab named in the class comment.
		site = showTab(screen, 1);
	}

	private void tapRow(int position) {
		// The tap goes through the activity's handler with the row's container view, not through a
		// list item click.
		screen.clickOnComment(row(site, position).findViewById(R.id.container));
	}

	@Test
	public void offersWhatEachCommentAllowsAndLikesThenUnlikes() throws Exception {
		login();
		tapRow(0);
		// Row 0 is c15, a reply the logged-in user has liked, so its menu offers unliking, the
		// likers and the conversation.
		assertEquals("回复周明|取消赞|赞过的人|查看对话|取消|", menuItems());
		tapRow(3);
		// Row 3 is the user's own reply c14, so its menu offers deletion in place of reply and
		// like.
		assertEquals("删除评论|查看对话|取消|", menuItems());
		tapRow(2);
		assertEquals("回复陈思|赞|取消|", menuItems());

		pick("赞");
		goOn(host);
		assertEquals("已赞", ShadowToast.getTextOfLatestToast());
		// The server records the like as the user's id in c16's likedBy, and the rebuilt row shows
		// a count of 1 where there was none.
		assertEquals("[\"u1\"]", comment(server, "c16").get("likedBy").toString());
		assertEquals("1", ((TextView) row(site, 2).findViewById(R.id.num_comment_likes)).getText().toString());
		tapRow(2);
		assertEquals("回复陈思|取消赞|赞过的人|取消|", menuItems());
		pick("取消赞");
		await(host);
		assertEquals("已取消赞", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", comment(server, "c16").get("likedBy").toString());
	}

	@Test
	public void deletesMyOwnAndOpensLikersAndTheConversation() throws Exception {
		login();
		tapRow(0);
		pick("赞过的人");
		Activity likers = await(host);
		assertTrue(likers instanceof UserListActivity);
		String shown = texts(likers.getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("赞过这条评论的人|") && shown.contains("林小雨") && shown.contains("陈思"));
		likers.onBackPressed();
		await(host);

		tapRow(0);
		pick("查看对话");
		Activity dialog = await(host);
		assertTrue(dialog instanceof CommentDialogActivity);
		// The conversation opened from row 0 lists three comments in the seed data.
		assertEquals(3, ((android.widget.ListView) dialog.findViewById(R.id.comment_list)).getCount());
		dialog.onBackPressed();
		await(host);

		tapRow(3);
		pick("删除评论");
		await(host);
		assertEquals("评论已删除", ShadowToast.getTextOfLatestToast());
		assertNull(comment(server, "c14"));
		// Deleting c14 leaves three of the four rows, and the indicator's site count falls to 3
		// with them.
		assertEquals(3, site.getCommentListAdapter().getCount());
		assertTrue(texts(screen.findViewById(R.id.indicator)).endsWith("站内评论|3|"));
	}

	/** Logged out, the menu still offers a like; taking it asks for a login and likes nothing. */
	@Test
	public void likeWhileLoggedOutAsksForLogin() throws Exception {
		tapRow(2);
		assertEquals("回复陈思|赞|取消|", menuItems());
		pick("赞");
		assertTrue(await(host) instanceof LoginActivity);
		// The like never reaches the server, because c16's likedBy stays empty.
		assertEquals("[]", comment(server, "c16").get("likedBy").toString());
	}

	private void login() throws Exception {
		signIn(host, screen, "lin", "secret1");
		// The pull refresh reloads the site tab after signing in, so its rows and menus reflect
		// the user's likes and own comments.
		site.getListView().fakePullRefresh();
		await(host);
	}
}
