/*
 * Tests the comment editor reached from the comment screen of article i1, which is opened afresh
 * before every test. Each test signs in, or stays signed out, and opens the editor either from the
 * write button or from a comment's menu. It then types into the edit box and checks the
 * remaining-length label, the sync checkbox, toasts and what the stub server stored. Navigation,
 * sign-in and menu picks go through the statically imported CommentScreens helpers, which wait on
 * the shared AppHost.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.CommentScreens.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.fragment.CommentListFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The comment editor: replies, reposts, the @-user picker, the Weibo sync box and its limits. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
	private StubServer server;
	/**
	 * JUnit builds a new test instance per test method, so each test starts with its own AppHost.
	 */
	private AppHost host = new AppHost();
	private CommentFragmentActivity screen;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void reset() throws Exception {
		server = TestSupport.server();
		// article i1; on its site tab, hot first, row 3 is c11 by 周明
		screen = open(host, "i1", 12, 4);
	}

	/**
	 * The cast holds only when signed in; signed out, the write button leads to the login screen
	 * instead, as the last test shows.
	 */
	private CommentActivity write() throws Exception {
		screen.findViewById(R.id.write_comment).performClick();
		return (CommentActivity) await(host);
	}

	private CommentActivity replyTo周明() throws Exception {
		// Shows the site tab (index 1) and taps row 3 to open that comment's menu, then picks the
		// reply entry.
		screen.clickOnComment(row(showTab(screen, 1), 3).findViewById(R.id.container));
		pick("回复周明");
		return (CommentActivity) await(host);
	}

	private static String typed(CommentActivity editor, CharSequence text) {
		((TextView) editor.findViewById(R.id.edit_box)).setText(text);
		// The delete view's label shows how many characters are left. Reading it right after
		// setText gives the allowance for that text.
		return ((TextView) editor.findViewById(R.id.delete)).getText().toString();
	}

	@Test
	public void repliesFromTheMenuAndRepostsAWeiboComment() throws Exception {
		signIn(host, screen, "lin", "secret1");
		CommentActivity editor = replyTo周明();
		assertTrue(texts(editor.getWindow().getDecorView()).startsWith("回复周明|发表|"));
		// Two characters in a reply leave 295, so the reply prefix counts as three characters
		// toward the 300 limit.
		assertEquals("295", typed(editor, "同意"));
		editor.clickOnPublish();
		goOn(host);
		assertSame(screen, host.top());
		// last(server) yields the stored content and the replied comment's id joined by a bar; the
		// reply is stored with the author's name prefixed and points at c11.
		assertEquals("@周明:同意|c11", last(server));
		CommentListFragment site = tab(screen, 1);
		assertEquals("@周明:同意", content(site, 0));
		screen.clickOnComment(row(site, 0).findViewById(R.id.container));
		// The signed-in user's own comment offers delete and conversation, but no reply.
		assertEquals("删除评论|查看对话|取消|", menuItems());

		screen.clickOnComment(row(showTab(screen, 0), 0).findViewById(R.id.container));
		assertEquals("转发|取消|", menuItems());
		pick("转发");
		editor = (CommentActivity) await(host);
		// The repost editor starts pre-filled with the Weibo comment's text; the stored repost
		// then has no replied id, hence null.
		assertTrue(texts(editor.getWindow().getDecorView()).startsWith("转发|发表|//@科技小编:这篇值得一读 //转发|"));
		editor.clickOnPublish();
		goOn(host);
		assertSame(screen, host.top());
		assertEquals("//@科技小编:这篇值得一读 //转发|null", last(server));
		assertEquals("//@科技小编:这篇值得一读 //转发", content(tab(screen, 1), 0));
	}

	@Test
	public void atPickerInsertsAFollowedNameAndTheSyncBoxFollowsTheServer() throws Exception {
		signIn(host, screen, "lin", "secret1");
		CommentActivity editor = write();
		CheckBox sync = (CheckBox) editor.findViewById(R.id.sync_check_box);
		assertTrue(sync.isChecked());
		sync.performClick();
		await(host);
		assertFalse(sync.isChecked());
		// asBoolean(true) returns true for a missing key, so this passes only if the server stored
		// an explicit false.
		assertFalse(server.data().path("commentSync").path("u1").asBoolean(true));

		typed(editor, "推荐给");
		((android.widget.EditText) editor.findViewById(R.id.edit_box)).setSelection(3);
		editor.findViewById(R.id.at_user).performClick();
		ListView users = (ListView) await(host).findViewById(R.id.at_user_list);
		assertEquals("陈思|周明", users.getAdapter().getItem(0) + "|" + users.getAdapter().getItem(1));
		users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
		assertSame(editor, await(host));
		// The chosen name is inserted at the caret as an @-mention followed by a space.
		assertEquals("推荐给@陈思 ", ((TextView) editor.findViewById(R.id.edit_box)).getText().toString());
	}

	@Test
	public void syncBoxIsUndoneWithoutABoundWeibo() throws Exception {
		signIn(host, screen, "zhou", "secret2");
		CommentActivity editor = write();
		CheckBox sync = (CheckBox) editor.findViewById(R.id.sync_check_box);
		assertFalse(sync.isChecked());
		sync.performClick();
		await(host);
		assertFalse(sync.isChecked());
		assertEquals("请先绑定新浪微博或QQ账号", ShadowToast.getTextOfLatestToast());
		// Besides unchecking the box, nothing may be stored for this user when no Weibo account is
		// bound.
		assertFalse(server.data().path("commentSync").has("u2"));
	}

	/** Empty can't be published, blank is refused, and 300 counts a reply's "@周明:" too. */
	@Test
	public void refusesEmptyBlankAndOverlongComments() throws Exception {
		signIn(host, screen, "lin", "secret1");
		int before = server.data().get("comments").size();
		CommentActivity editor = write();
		View publish = editor.findViewById(R.id.right_text_btn);
		// Empty text leaves the full 300 and keeps publish disabled.
		assertEquals("300", typed(editor, ""));
		assertFalse(publish.isEnabled());
		typed(editor, "   ");
		// Blank text enables publish, but the server refuses it: a failure toast, the editor stays
		// on top and the comment count is unchanged.
		assertTrue(publish.isEnabled());
		editor.clickOnPublish();
		goOn(host);
		assertEquals("评论失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertSame(editor, host.top());
		assertEquals(before, server.data().get("comments").size());
		editor.onBackPressed();
		await(host);

		editor = replyTo周明();
		// 298 characters plus the three-character reply prefix leave -1, so publishing is refused
		// with a toast. With one character removed, exactly 0 remain and the comment goes through.
		String words = new String(new char[298]).replace('\0', '字');
		assertEquals("-1", typed(editor, words));
		editor.clickOnPublish();
		await(host);
		assertEquals("评论不能超过300个字", ShadowToast.getTextOfLatestToast());
		assertSame(editor, host.top());
		assertEquals(before, server.data().get("comments").size());
		assertEquals("0", typed(editor, words.substring(1)));
		editor.clickOnPublish();
		goOn(host);
		assertSame(screen, host.top());
		assertEquals(before + 1, server.data().get("comments").size());
	}

	@Test
	public void writingWhileLoggedOutOpensTheLogin() throws Exception {
		screen.findViewById(R.id.write_comment).performClick();
		assertTrue(await(host) instanceof LoginActivity);
	}
}
