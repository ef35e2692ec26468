/*
 * Exercises the discussion screens that open from the main screen's discuss menu, as user lin,
 * against the stub server's threads and groups. Before each test lin is logged in on a separately
 * built LoginActivity, the app is launched with that session, and the menu is opened, so each test
 * starts on the menu with its unread counts. The helpers read rows from whatever list is on the
 * top screen, skipping XListView's header and footer rows, and follow each click by settling the
 * host. Tests change the server's data in between steps to check what is loaded again on returning
 * to a screen.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.TestSupport;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.view.XListView;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * The discussion screens as the main screen's right-hand menu opens them, for lin, who has five
 * threads, replied to two others and is in two groups (the stand-in shows four entries a page).
 */
@RunWith(RobolectricTestRunner.class)
public class DiscussScreensTest {
	/**
	 * Fetched again before each test; tests edit its data in place.
	 */
	private StubServer server;
	private AppHost host;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void openMenu() throws Exception {
		server = TestSupport.server();
		// Logging in first means the launch below begins with lin's session.
		TestSupport.login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "lin@example.com", "secret1");
		host = new AppHost();
		host.launch();
		// The long wait lets the cover's 2 s pass and the main screen come up.
		host.settle(3000, 30000);
		click(R.id.discuss_menu);
	}

	@Test
	public void myThreadsAndRepliesArePagedWithUnreadCounts() throws Exception {
		// Both counts are read from the menu before any thread is opened; a hidden count would
		// read as empty.
		assertEquals("5", text(host.top().getWindow().getDecorView(), R.id.my_threads_unread_count));
		assertEquals("3", text(host.top().getWindow().getDecorView(), R.id.my_replies_unread_count));

		click(R.id.my_discuss_threads);
		assertTrue(host.screenText().startsWith("我发起的话题\n"));
		// The first page holds 4 threads; the fifth arrives only after loadMore, after which
		// loading more is turned off.
		assertEquals(4, rows());
		assertEquals("3 大家都在用什么读书App？", thread(0));
		// A leading space means the row's unread count is hidden.
		assertEquals(" 这周的财报季怎么看", thread(1));
		assertEquals("2 手机拍照对比", thread(2));
		loadMore();
		assertEquals(5, rows());
		assertEquals(" 新出的折叠屏值得买吗", thread(4));
		assertFalse(list().isLoadMoreEnabled());

		host.back();
		host.settle(1000, 10000);
		click(R.id.my_discuss_replies);
		assertTrue(host.screenText().startsWith("我回复的话题\n"));
		assertEquals(2, rows());
		assertEquals("2 大家的基金都还好吗", thread(0));
		assertEquals("周明", text(row(0), R.id.screen_name));
		assertEquals("1 推荐几个科技播客", thread(1));
	}

	@Test
	public void threadShowsItsCommentsPageByPageAndCountsAsRead() throws Exception {
		click(R.id.my_discuss_threads);
		tap(0, R.id.container);
		assertTrue(host.top() instanceof DiscussThreadActivity);
		assertTrue(host.screenText().contains("大家都在用什么读书App？\n林小雨\n"));
		assertEquals(4, rows());
		assertEquals("我一直在用微信读书，书多，笔记也能同步。", text(row(0), R.id.comment_content));
		// lin's own comment answers a deleted one, and may be deleted; the others may be replied to.
		assertEquals("纸质书确实更有感觉。", text(row(1), R.id.comment_content));
		assertEquals("该回复已被删除", text(row(1), R.id.replied_content));
		// Lin's own comment gets the delete icon; another user's comment gets the reply icon.
		assertEquals(R.drawable.ic_delete_discuss_comment, operationIcon(1));
		assertEquals(R.drawable.ic_discuss_thread_comment, operationIcon(2));
		assertEquals("林小雨 : 纸质书确实更有感觉。", text(row(2), R.id.replied_content));
		loadMore();
		assertEquals(5, rows());
		assertEquals("陈思 : 附上我的书架。", text(row(4), R.id.replied_content));
		assertFalse(list().isLoadMoreEnabled());
		// Opening the thread clears lin's entry from its stored unread map.
		assertFalse(storedThread("t1").path("unread").has("lin"));

		// The list and then the menu load their counts again.
		host.back();
		host.settle(1000, 10000);
		// Back on the list, the first thread's count is hidden, so the list was loaded again.
		assertEquals(" 大家都在用什么读书App？", thread(0));
		host.back();
		host.settle(1000, 10000);
		// The menu total drops from 5 to 2, the 3 unread of the thread just read being gone.
		assertEquals("2", text(host.top().getWindow().getDecorView(), R.id.my_threads_unread_count));
	}

	@Test
	public void myGroupsListsTheUserGroupsAndItsResultRefreshesTheMenu() throws Exception {
		click(R.id.my_discuss_groups);
		assertEquals(2, rows());
		assertEquals("科技早知道", text(row(0), R.id.group_name));
		assertEquals("财经茶馆", text(row(1), R.id.group_name));

		((ObjectNode) storedThread("t3").path("unread")).put("lin", 6);
		host.back();
		host.settle(1000, 10000);
		assertEquals("9", text(host.top().getWindow().getDecorView(), R.id.my_threads_unread_count));
	}

	@Test
	public void groupMembersArePagedAndOpenTheMemberPage() throws Exception {
		// Adding two members gives the group more than one page: 4 rows first, then a fifth after
		// loadMore.
		ArrayNode members = (ArrayNode) server.find("groups", "id", "g2").path("members");
		members.add("chen");
		members.add("old");
		click(R.id.my_discuss_groups);
		// Position 1 is the second group; id 0 taps the row itself.
		tap(1, 0);
		assertTrue(host.screenText().startsWith("财经茶馆的成员\n"));
		assertEquals(4, rows());
		assertEquals("周明", text(row(0), R.id.screen_name));
		assertEquals("财经观察者", text(row(0), R.id.description));
		assertEquals("陈思", text(row(3), R.id.screen_name));
		loadMore();
		assertEquals(5, rows());
		assertEquals("_old4", text(row(4), R.id.screen_name));

		tap(0, R.id.container);
		assertTrue(host.top() instanceof UserActivity);
		assertTrue(host.screenText().contains("周明"));
	}

	@Test
	public void offlineMyThreadsShowTheLastFirstPage() throws Exception {
		// This first visit, made while online, is what the offline visit below shows again.
		click(R.id.my_discuss_threads);
		host.back();
		host.settle(1000, 10000);
		// Removing the active network makes the next load fail, so the list shows the earlier
		// first page, a network toast, and no load-more.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		click(R.id.my_discuss_threads);
		assertEquals(4, rows());
		assertEquals("3 大家都在用什么读书App？", thread(0));
		assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
		assertFalse(list().isLoadMoreEnabled());
	}

	@Test
	public void threadWithoutCommentsSaysSoAndAGoneThreadFails() throws Exception {
		click(R.id.my_discuss_threads);
		tap(1, R.id.container);
		assertEquals(0, rows());
		assertEquals("还没有回复，快来抢沙发吧", text(list(), R.id.discuss_comment_empty));
		host.back();
		host.settle(1000, 10000);

		((ArrayNode) server.data().get("threads")).remove(3);
		tap(3, R.id.container);
		assertEquals(0, rows());
		assertEquals("回复加载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void threadImageFollowsTheImageLoadSetting() throws Exception {
		// With image loading set to NEVER, opening the thread must not request the thread's image.
		TestSupport.inject(PreferencesHelper.class).save(ImageLoadMode.NEVER, R.id.image_load_mode);
		click(R.id.my_discuss_threads);
		int before = server.requestLog().size();
		tap(0, R.id.container);
		assertTrue(host.top() instanceof DiscussThreadActivity);
		List<String> asked = server.requestLog();
		// Only requests logged after the tap are searched.
		assertFalse(asked.subList(before, asked.size()).toString().contains("GET image/p1."));
	}

	private void click(int id) throws Exception {
		host.top().findViewById(id).performClick();
		// Every click is followed by settling, so the next read sees the screen it opened.
		host.settle(1000, 20000);
	}

	private XListView list() {
		return (XListView) host.top().findViewById(R.id.list_view);
	}

	private int rows() {
		ListView list = list();
		// XListView's header and footer rows are counted by the ListView, so both are taken off to
		// leave only the data rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row at the position (the list's headers not counted), as the screen binds it. */
	private View row(int position) {
		ListView list = list();
		// Adapter positions include the header rows, so the header count is added to the data
		// position.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	/** Taps a view of a row (0: the row itself) and follows what it opens. */
	private void tap(int position, int id) throws Exception {
		View row = row(position);
		(id == 0 ? row : row.findViewById(id)).performClick();
		host.settle(1000, 20000);
	}

	private void loadMore() throws Exception {
		ListView list = list();
		// The last adapter position is the footer; clicking its content asks for the next page.
		list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content).performClick();
		host.settle(1000, 20000);
	}

	/** A thread row's unread count (empty when hidden) and title. */
	private String thread(int position) {
		View row = row(position);
		// Joins count and title with a space, e.g. "3 大家都在用什么读书App？", or " 这周的财报季怎么看" when the
		// count is hidden.
		return text(row, R.id.unread_notification_count) + " " + text(row, R.id.thread_title);
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// A hidden view reads as "", so a hidden count and an empty one look alike.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private int operationIcon(int position) {
		// Returns the resource id the icon's drawable was created from, so the row's operation can
		// be compared with a drawable id.
		return shadowOf(((ImageView) row(position).findViewById(R.id.comment_operation)).getDrawable()).getCreatedFromResId();
	}

	private JsonNode storedThread(String id) {
		// Looks up the stored thread record whose id field matches.
		return server.find("threads", "id", id);
	}
}
