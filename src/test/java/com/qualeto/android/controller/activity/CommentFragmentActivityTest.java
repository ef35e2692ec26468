/*
 * Tests the comment screen that lists an article's Weibo comments (tab 0) and site comments (tab
 * 1). Most tests open it directly through CommentScreens.open, while one reaches it from an
 * article of the main list. The tests page, sort, refresh, post, delete and follow user links.
 * They compare rows, tab counts and the counts returned in the screen's result intent against the
 * stub server's data. Two local helpers map a character offset to a touch point and check that a
 * user page opened and can be left again.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.CommentScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.view.PageDriver;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.node.ArrayNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The comment screen: its two tabs, new comments at the top, deletes and user pages. */
@RunWith(RobolectricTestRunner.class)
public class CommentFragmentActivityTest {
	private StubServer server;
	private AppHost host = new AppHost();

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void reset() throws Exception {
		server = TestSupport.server();
	}

	@Test
	public void readsBothTabsWithCountsSortsLoadsMoreAndRefreshes() throws Exception {
		CommentFragmentActivity screen = open(host, "i1", 12, 4);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.indicator)).getChildAt(0);
		assertEquals("微博评论|4|站内评论|12|", texts(tabs));
		assertEquals(0, pager(screen));
		assertEquals("这篇值得一读 //转发", content(tab(screen, 0), 0));

		CommentListFragment site = showTab(screen, 1);
		// The first page holds 10 of the 12 site comments. Clicking the footer loads the last 2,
		// and load-more turns off once all are shown.
		assertEquals(10, site.getCommentListAdapter().getCount());
		assertEquals("终于有人把这件事讲明白了。", content(site, 0));
		site.getListView().findViewById(R.id.xlistview_footer_content).performClick();
		await(host);
		assertEquals(12, site.getCommentListAdapter().getCount());
		assertFalse(site.getListView().isLoadMoreEnabled());

		screen.findViewById(R.id.sort_layout).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.sort_by_time).performClick();
		await(host);
		assertEquals("希望能多发这类文章。", content(site, 0));
		// Sorting applies per tab: the time icon belongs to the site tab, and switching to the
		// Weibo tab shows the hot icon again.
		assertEquals(R.drawable.ic_sort_by_time, sortIcon(screen));
		tabs.getChildAt(0).performClick();
		assertEquals(R.drawable.ic_sort_by_hot, sortIcon(screen));

		// someone deletes the newest comment: a pull refresh shows it gone, back tells 11 and 4
		((ArrayNode) server.data().get("comments")).remove(11);
		site.getListView().fakePullRefresh();
		await(host);
		assertEquals("看完涨知识了。", content(site, 0));
		screen.findViewById(R.id.comment_back).performClick();
		Intent result = shadowOf(screen).getResultIntent();
		// The back button's result reports 11 site and 4 Weibo comments after the deletion.
		assertEquals("11 4", result.getLongExtra("numUsersCommentIt", 0) + " " + result.getLongExtra("numWeiboCommentIt", 0));
	}

	/** From an article of the main screen's list, whose comment count goes up by two. */
	@Test
	public void postsTwoCommentsThatShowAtTopAndRaiseTheArticleCount() throws Exception {
		// Replaces the per-instance host with one launched from the main list, so the article
		// screen exists underneath the comment screen.
		host = PageDriver.launch();
		signIn(host, host.top(), "lin", "secret1");
		Activity article = PageDriver.openFromList(host, 0);
		// The article's comment button count before posting; it must rise by two on return.
		int count = Integer.parseInt(text(article, R.id.comment));
		article.findViewById(R.id.comment).performClick();
		CommentFragmentActivity screen = (CommentFragmentActivity) await(host);
		for (String words : new String[] {"第一条评论", "第二条评论"}) {
			screen.findViewById(R.id.write_comment).performClick();
			CommentActivity editor = (CommentActivity) await(host);
			((TextView) editor.findViewById(R.id.edit_box)).setText(words);
			assertEquals("295", text(editor, R.id.delete));
			editor.clickOnPublish();
			if (words.startsWith("第一")) {
				await(host);
				// Only the first post shows the prompt dialog; the server records that prompt once
				// for the user.
				assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("你发表的评论会出现"));
			}
			goOn(host);
			assertSame(screen, host.top());
			assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
			assertEquals(words + "|null", last(server));
		}
		// After posting, the pager sits on the site tab, with the newest post first.
		assertEquals(1, pager(screen));
		assertEquals("第二条评论", content(tab(screen, 1), 0));
		assertEquals("第一条评论", content(tab(screen, 1), 1));
		assertEquals("[\"FIRST_COMMENT\"]", server.data().path("prompts").path("lin").toString());

		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertSame(article, await(host));
		assertEquals(String.valueOf(count + 2), text(article, R.id.comment));
	}

	/** Deleting the only comment: the hint to write one is back and the article is told 0, not 1. */
	@Test
	public void deletingTheLastCommentReturnsZero() throws Exception {
		CommentFragmentActivity screen = open(host, "i5", 1, 0);
		signIn(host, screen, "chen", "secret3");
		assertEquals(1, pager(screen));
		screen.clickOnComment(row(tab(screen, 1), 0).findViewById(R.id.container));
		pick("删除评论");
		await(host);
		assertNull(comment(server, "c19"));
		assertEquals(View.VISIBLE, tab(screen, 1).getNoCommentHint().getVisibility());
		assertTrue(texts(screen.findViewById(R.id.indicator)).endsWith("站内评论|0|"));
		tab(screen, 1).getNoCommentHint().performClick();
		assertTrue(await(host) instanceof CommentActivity);
		host.back();
		assertSame(screen, await(host));
		// -1 as the default tells a missing extra apart from the expected 0.
		screen.clickOnBack(null);
		assertEquals(0, shadowOf(screen).getResultIntent().getLongExtra("numUsersCommentIt", -1));
	}

	/** Names, avatars and @-mentions open the user's page; a Weibo name with no account here doesn't. */
	@Test
	public void namesAvatarsAndMentionsOpenUserPages() throws Exception {
		CommentFragmentActivity screen = open(host, "i2", 4, 2);
		signIn(host, screen, "lin", "secret1");
		CommentListFragment site = showTab(screen, 1);
		row(site, 0).findViewById(R.id.screen_name).performClick();
		leavePage("周明的主页", screen);
		row(site, 2).findViewById(R.id.avatar).performClick();
		leavePage("陈思的主页", screen);
		// on the list: a touch on "@林小雨" opens that page, one on the plain text opens the menu
		XListView list = site.getListView();
		// Adapter position 0 comes after the header rows, and getChildAt counts from the first
		// visible row. So headerCount minus firstVisiblePosition picks the first comment's row.
		TextView content = (TextView) list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition())
				.findViewById(R.id.comment_content);
		assertEquals("@林小雨:首先是中小企业的融资成本。", content.getText().toString());
		// Offset 2 falls inside the leading @-mention, so the touch opens the signed-in user's
		// page. Offset 6 is past the mention's colon, in the plain text, so it opens the menu
		// instead.
		touch(content, 2);
		leavePage("我的主页", screen);
		touch(content, 6);
		assertEquals("回复周明|赞|赞过的人|查看对话|取消|", menuItems());

		// Weibo, hot first: w6 by 周明_财经 (周明's account), w5 by 财经观察 (none)
		CommentListFragment weibo = showTab(screen, 0);
		row(weibo, 0).findViewById(R.id.screen_name).performClick();
		leavePage("周明的主页", screen);
		row(weibo, 1).findViewById(R.id.avatar).performClick();
		// The second Weibo row's author has no account here, so tapping the avatar must leave the
		// comment screen on top.
		assertSame(screen, await(host));
	}

	private static void touch(TextView view, int offset) {
		Layout layout = view.getLayout();
		// Adds padding and the layout's position for the character, plus 1 pixel, so the touch
		// lands just inside that character.
		float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
		float y = view.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(offset)) + 1;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		// Down and up 50 ms apart make a tap; idling the main looper then runs whatever the tap
		// posted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void leavePage(String title, Activity back) throws Exception {
		// Passes only if a user page opened with the given title first, and back returns to the
		// given activity.
		Activity page = await(host);
		assertTrue(page instanceof UserActivity && texts(page.getWindow().getDecorView()).startsWith(title + "|"));
		host.back();
		assertSame(back, await(host));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int pager(CommentFragmentActivity screen) {
		return ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem();
	}

	private static int sortIcon(Activity screen) {
		// Compares drawables by the resource id the shadow recorded, since the drawable objects
		// themselves differ.
		return shadowOf(((ImageView) screen.findViewById(R.id.sort_by)).getDrawable()).getCreatedFromResId();
	}
}
