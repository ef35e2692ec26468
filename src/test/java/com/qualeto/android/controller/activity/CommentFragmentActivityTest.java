package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.CommentScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.fragment.CommentListFragment;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Reading comments in the two tabs, and writing one, from the article screen of the app. */
@RunWith(RobolectricTestRunner.class)
public class CommentFragmentActivityTest {
	private static final String I1 = "国产大模型迎来新一轮升级，推理速度提升一倍";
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
		Activity article = openArticle(false);
		assertEquals("16", text(article, R.id.comment));
		article.findViewById(R.id.comment).performClick();
		CommentFragmentActivity screen = (CommentFragmentActivity) await(host);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.indicator)).getChildAt(0);
		assertEquals("微博评论|4|站内评论|12|", texts(tabs));
		// Weibo first, most liked first
		assertEquals(0, pager(screen));
		assertEquals("这篇值得一读 //转发", content(tab(screen, 0), 0));

		tabs.getChildAt(1).performClick();
		CommentListFragment site = tab(screen, 1);
		assertEquals(1, pager(screen));
		assertEquals(10, site.getCommentListAdapter().getCount());
		assertEquals("终于有人把这件事讲明白了。", content(site, 0));
		site.getListView().findViewById(R.id.xlistview_footer_content).performClick();
		await(host);
		assertEquals(12, site.getCommentListAdapter().getCount());
		assertFalse(site.getListView().isLoadMoreEnabled());

		screen.findViewById(R.id.sort_layout).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sort_by_time)
				.performClick();
		await(host);
		assertEquals("希望能多发这类文章。", content(site, 0));
		assertEquals(10, site.getCommentListAdapter().getCount());
		assertEquals(R.drawable.ic_sort_by_time, sortIcon(screen));
		tabs.getChildAt(0).performClick();
		assertEquals(R.drawable.ic_sort_by_hot, sortIcon(screen));

		// someone deletes the newest comment; a pull refresh shows it gone and back counts 4 + 11
		((ArrayNode) server.data().get("comments")).remove(11);
		site.getListView().fakePullRefresh();
		await(host);
		assertEquals("看完涨知识了。", content(site, 0));
		screen.findViewById(R.id.comment_back).performClick();
		assertSame(article, await(host));
		assertEquals("15", text(article, R.id.comment));
	}

	@Test
	public void postsTwoCommentsThatShowAtTopAndRaiseTheArticleCount() throws Exception {
		Activity article = openArticle(true);
		article.findViewById(R.id.comment).performClick();
		CommentFragmentActivity screen = (CommentFragmentActivity) await(host);
		for (String words : new String[] {"第一条评论", "第二条评论"}) {
			screen.findViewById(R.id.write_comment).performClick();
			CommentActivity editor = (CommentActivity) await(host);
			assertTrue(texts(editor.getWindow().getDecorView()).startsWith("评论|发表|"));
			((TextView) editor.findViewById(R.id.edit_box)).setText(words);
			assertEquals("295", text(editor, R.id.delete));
			editor.clickOnPublish();
			goOn(host);
			assertSame(screen, host.top());
			assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
			JsonNode posted = last(server);
			assertEquals(words + "|u1|i1|true", posted.get("content").asText() + "|" + posted.get("userId").asText()
					+ "|" + posted.get("itemId").asText() + "|" + posted.get("repliedCommentId").isNull());
		}
		assertEquals(1, pager(screen));
		assertEquals("第二条评论", content(tab(screen, 1), 0));
		assertEquals("第一条评论", content(tab(screen, 1), 1));
		assertTrue(texts(screen.findViewById(R.id.indicator)).endsWith("站内评论|14|"));
		// the first-comment prompt was shown once and is recorded
		assertEquals("[\"FIRST_COMMENT\"]", server.data().path("prompts").path("lin").toString());

		screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP,
				android.view.KeyEvent.KEYCODE_BACK));
		assertSame(article, await(host));
		assertEquals("18", text(article, R.id.comment));
	}

	/** Deleting the only comment: the empty hint is back and the article is told 0, not the old 1. */
	@Test
	public void deletingTheLastCommentReturnsZero() throws Exception {
		CommentFragmentActivity screen = open(host, "i5", 1, 0);
		TestSupport.login(screen, "chen@example.com", "secret3");
		assertEquals(1, pager(screen));
		screen.clickOnComment(row(tab(screen, 1), 0).findViewById(R.id.container));
		pick("删除评论");
		await(host);
		assertNull(comment(server, "c19"));
		assertEquals(View.VISIBLE, tab(screen, 1).getNoCommentHint().getVisibility());
		assertTrue(texts(screen.findViewById(R.id.indicator)).endsWith("站内评论|0|"));
		screen.clickOnBack(null);
		assertEquals(0, shadowOf(screen).getResultIntent().getLongExtra("numUsersCommentIt", -1));
	}

	/** Names, avatars and @-mentions open the user's page; a Weibo name with no account here doesn't. */
	@Test
	public void namesAvatarsAndMentionsOpenUserPages() throws Exception {
		CommentFragmentActivity screen = open(host, "i2", 4, 2);
		CommentListFragment site = showTab(screen, 1);
		row(site, 0).findViewById(R.id.screen_name).performClick();
		leavePage("周明的主页", screen);
		row(site, 2).findViewById(R.id.avatar).performClick();
		leavePage("陈思的主页", screen);
		TextView content = (TextView) row(site, 0).findViewById(R.id.comment_content);
		Spanned text = (Spanned) content.getText();
		assertEquals("@林小雨:首先是中小企业的融资成本。", text.toString());
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals("@林小雨", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
		spans[0].onClick(content);
		leavePage("林小雨的主页", screen);

		// Weibo, hot first: w6 by 周明_财经 (周明's account), w5 by 财经观察 (none)
		CommentListFragment weibo = showTab(screen, 0);
		row(weibo, 0).findViewById(R.id.screen_name).performClick();
		leavePage("周明的主页", screen);
		row(weibo, 1).findViewById(R.id.avatar).performClick();
		assertSame(screen, await(host));
	}

	private void leavePage(String title, Activity back) throws Exception {
		Activity page = await(host);
		assertTrue(page instanceof UserActivity && texts(page.getWindow().getDecorView()).contains(title));
		host.back();
		assertSame(back, await(host));
	}

	private Activity openArticle(boolean login) throws Exception {
		host.launch();
		Activity main = host.settle(1500, 30000);
		for (int i = 0; i < 20 && !(main instanceof MainActivity); i++) {
			main = host.settle(1500, 30000);
		}
		if (login) {
			TestSupport.login(main, "lin@example.com", "secret1");
		}
		assertTrue(tapArticle(main.getWindow().getDecorView()));
		return host.settle(800, 20000);
	}

	/** Taps the article I1 on the main screen: its row, or the header page showing its title. */
	private static boolean tapArticle(View view) {
		if (view instanceof ViewGroup && texts(view).contains(I1)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				if (child.hasOnClickListeners() && (child.getId() == R.id.viewpager || texts(child).contains(I1))) {
					return child.performClick();
				}
				if (tapArticle(child)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int pager(CommentFragmentActivity screen) {
		return ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem();
	}

	private static int sortIcon(Activity screen) {
		return shadowOf(((ImageView) screen.findViewById(R.id.sort_by)).getDrawable()).getCreatedFromResId();
	}
}
