package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbsMainApplication;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.UnreadNotificationService;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * User pages as the logged-in lin (seeded) opens them: my page, another user's page, followings
 * and fans, likers, liked items and liked comments, and a linked Weibo profile.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
	private StubServer server;
	private AppHost host;
	private MainActivity main;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	private Activity settle() throws Exception {
		return host.settle(800, 15000);
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		host = new AppHost();
		host.launch();
		main = (MainActivity) host.settle(2500, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private UserActivity openMyPage() throws Exception {
		main.clickOnMine(null);
		return (UserActivity) settle();
	}

	/** Clicks the XListView's load-more footer. */
	private void loadMore(ListView list) throws Exception {
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content)
				.performClick();
		settle();
	}

	private static List<MobileUpdateEntry> entries(BaseUserUpdatesActivity page) {
		return page.updateEntriesAdapter.getUpdatesData().getUpdateEntries();
	}

	/** Adds user u{i}, named fan{i}; returns the name. */
	private String addUser(int i) {
		ObjectNode user = server.array("users").addObject();
		user.put("id", "u" + i);
		user.put("name", "fan" + i);
		user.put("screenName", "粉丝" + i);
		return "fan" + i;
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String firstName(ListView list) {
		return ((MobileUserInfo) list.getAdapter().getItem(list.getHeaderViewsCount())).getUser().getScreenName();
	}

	private void addLike(String userName, String itemId) {
		ObjectNode like = server.array("itemLikes").addObject();
		like.put("itemId", itemId);
		like.put("userName", userName);
		like.put("time", System.currentTimeMillis());
	}

	@Test
	public void myPageShowsCountsLogosBadgeAndCachedUpdates() throws Exception {
		// The unread-count poll brings the new follower that the seed holds for lin.
		Robolectric.buildService(UnreadNotificationService.class).create().startCommand(0, 1);
		final AbsMainApplication app = (AbsMainApplication) main.getApplication();
		TestSupport.idleUntil(() -> app.getUnreadNotificationCount().getNumFollowNotification() == 1, 10000);

		UserActivity page = openMyPage();
		assertEquals(page.getString(R.string.my_page), text(page, R.id.top_bar_title));
		assertEquals("林小雨", text(page, R.id.screen_name));
		assertEquals("4", text(page, R.id.num_likes));
		assertEquals("2", text(page, R.id.num_followings));
		assertEquals("3", text(page, R.id.num_fans));
		assertEquals("5", text(page, R.id.num_comment_likes_by_others));
		assertEquals(View.VISIBLE, page.findViewById(R.id.sina).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.qq).getVisibility());
		assertEquals("1", text(page, R.id.follow_notification_count));

		assertEquals(10, entries(page).size());
		BaseUpdateEntriesAdapter.UpdatesData cached = TestSupport.inject(FileHelper.class)
				.read(page.loadUserUpdatesTask.getFilename(), BaseUpdateEntriesAdapter.UpdatesData.class);
		assertEquals(10, cached.getUpdateEntries().size());
	}

	@Test
	public void myUpdatesLoadMoreThenRefreshAddsOnlyTheNewEntry() throws Exception {
		UserActivity page = openMyPage();
		loadMore(page.updateListView);
		assertEquals(18, entries(page).size());
		assertFalse(page.updateListView.isLoadMoreEnabled());

		addLike("lin", "i2");
		page.updateListView.fakePullRefresh();
		settle();
		assertEquals(19, entries(page).size());
		assertEquals("i2", entries(page).get(0).getItem().getId());
		// The list already holds the last page: nothing more to load, so nothing is listed twice.
		assertFalse(page.updateListView.isLoadMoreEnabled());
		Set<String> seen = new HashSet<String>();
		for (MobileUpdateEntry entry : entries(page)) {
			assertTrue(seen.add(entry.getClass().getSimpleName() + entry.getActionTime().getTime() + entry.getItem().getId()));
		}
	}

	@Test
	public void aReusedProfileTaskLoadsEachAskedUserWithTheirOwnFields() throws Exception {
		LoadUserDetailInfoTask task = new LoadUserDetailInfoTask(TestSupport.inject(HttpHelper.class),
				TestSupport.inject(FileHelper.class), TestSupport.inject(JacksonMapper.class), TestSupport.inject(UserService.class));
		final List<String> loaded = new ArrayList<String>();
		LoadUserDetailInfoTask.LoadCallback callback = new LoadUserDetailInfoTask.LoadCallback() {
			@Override
			protected void onSuccess(Context context, UserDetailInfo info) {
				loaded.add(info.getUser().getScreenName() + ":" + info.getFollowing());
			}

			@Override
			protected void onFinally() {
				loaded.add("|");
			}
		};
		// zhou's page, then my own (the server sends no follow flags for it), then zhou's again.
		String[][] runs = {{"周明", "true"}, {"林小雨", "true"}, {"周明", "false"}};
		for (String[] run : runs) {
			int before = loaded.size();
			task.execute(main, run[0], Boolean.parseBoolean(run[1]), callback, false);
			TestSupport.idleUntil(() -> loaded.size() > before && loaded.get(loaded.size() - 1).equals("|"), 10000);
		}
		assertEquals("[周明:true, |, 林小雨:null, |, 周明:true, |]", loaded.toString());
	}

	@Test
	public void headerButtonOpensAccountSettingsAndAChangeReloadsThePage() throws Exception {
		UserActivity page = openMyPage();
		page.findViewById(R.id.button).performClick();
		Activity settings = settle();
		assertTrue(settings instanceof AccountSettingActivity);

		// What a description change on the account screen leaves behind.
		server.find("users", "name", "lin").put("description", "只读好文章");
		settings.setResult(Activity.RESULT_OK);
		settings.finish();
		assertEquals(page, settle());
		assertEquals("只读好文章", text(page, R.id.description));
	}

	@Test
	public void anotherUsersPageFromMyFansFollowsAndUnfollows() throws Exception {
		UserActivity mine = openMyPage();
		mine.clickOnNumFans(null);
		UserRelationActivity fans = (UserRelationActivity) settle();
		ListView list = (ListView) fans.findViewById(R.id.list_view);
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.container).performClick();
		UserActivity page = (UserActivity) settle();
		assertEquals(page.getString(R.string.user_page, "_old4"), text(page, R.id.top_bar_title));
		assertEquals("0", text(page, R.id.num_fans));

		page.findViewById(R.id.button).performClick();
		settle();
		assertEquals("1", text(page, R.id.num_fans));
		assertTrue(page.pageUserDetailInfo.getFollowing());
		assertTrue(server.data().get("follows").toString().contains("{\"from\":\"lin\",\"to\":\"old\""));

		page.findViewById(R.id.button).performClick();
		settle();
		assertEquals("0", text(page, R.id.num_fans));
		assertFalse(server.data().get("follows").toString().contains("\"to\":\"old\""));
	}

	@Test
	public void anotherUsersButtonKeepsItsRelationWhenTheThemeChanges() throws Exception {
		UserActivity.startFrom(main, "周明");
		UserActivity page = (UserActivity) settle();
		assertTrue(page.pageUserDetailInfo.getFollowing());
		page.updateSkins(ThemeMode.NIGHT);
		ImageView button = (ImageView) page.findViewById(R.id.button);
		assertEquals(R.drawable.btn_follow_cancel_night, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void followingsAndFansToggleFollowPerRow() throws Exception {
		UserActivity mine = openMyPage();
		mine.clickOnNumFollowings(null);
		UserRelationActivity followings = (UserRelationActivity) settle();
		assertEquals(followings.getString(R.string.user_followings), text(followings, R.id.top_bar_title));
		ListView list = (ListView) followings.findViewById(R.id.list_view);
		assertEquals(2, rows(list));
		assertEquals("陈思", firstName(list));
		View chen = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.follow);
		assertEquals(View.VISIBLE, chen.getVisibility());
		chen.performClick();
		settle();
		assertFalse(server.data().get("follows").toString().contains("{\"from\":\"lin\",\"to\":\"chen\""));
		assertEquals(Boolean.FALSE, list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.follow)
				.getTag(R.id.user_info_tag));
		host.back();
		settle();

		mine.clickOnNumFans(null);
		UserRelationActivity fans = (UserRelationActivity) settle();
		// Opening my fans has seen the new one, here and on the server.
		assertEquals(0, server.data().path("newFollowers").path("lin").asInt());
		list = (ListView) fans.findViewById(R.id.list_view);
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.follow).performClick();
		settle();
		assertTrue(server.data().get("follows").toString().contains("{\"from\":\"lin\",\"to\":\"old\""));
	}

	@Test
	public void likersOfAnArticleAndOfAComment() throws Exception {
		BaseUserListActivity.startFrom(main, "i1", UserListIdType.ITEM_ID);
		Activity likers = settle();
		assertEquals(likers.getString(R.string.item_like_users), text(likers, R.id.top_bar_title));
		ListView list = (ListView) likers.findViewById(R.id.list_view);
		assertEquals(2, rows(list));
		assertEquals("周明", firstName(list));
		host.back();
		settle();

		BaseUserListActivity.startFrom(main, "c3", UserListIdType.COMMENT_ID);
		likers = settle();
		assertEquals(likers.getString(R.string.comment_like_users), text(likers, R.id.top_bar_title));
		list = (ListView) likers.findViewById(R.id.list_view);
		assertEquals(4, rows(list));
		assertEquals("无觅客服", firstName(list));
	}

	@Test
	public void likersPageToTheEnd() throws Exception {
		for (int i = 10; i < 33; i++) {
			addLike(addUser(i), "i1");
		}
		BaseUserListActivity.startFrom(main, "i1", UserListIdType.ITEM_ID);
		XListView list = (XListView) settle().findViewById(R.id.list_view);
		assertEquals(10, rows(list));
		loadMore(list);
		assertEquals(20, rows(list));
		loadMore(list);
		assertEquals(25, rows(list));
		assertFalse(list.isLoadMoreEnabled());
	}

	@Test
	public void likedItemsAndLikedCommentsFromMyPage() throws Exception {
		UserActivity mine = openMyPage();
		mine.clickOnNumLike(null);
		UserLikeItemsActivity items = (UserLikeItemsActivity) settle();
		assertEquals(items.getString(R.string.my_like_items), text(items, R.id.top_bar_title));
		assertEquals(4, entries(items).size());
		// My own likes show the liked icon.
		View row = items.updateEntriesAdapter.getView(0, null, items.updateListView);
		assertEquals(R.drawable.ic_liked, shadowOf(row.findViewById(R.id.item_num_likes).getBackground()).getCreatedFromResId());
		host.back();
		settle();

		mine.clickOnLikedComments(null);
		LikedCommentsActivity comments = (LikedCommentsActivity) settle();
		assertEquals(comments.getString(R.string.my_liked_comments), text(comments, R.id.top_bar_title));
		assertEquals(5, entries(comments).size());
	}

	@Test
	public void sinaLogoOpensTheLinkedWeiboProfile() throws Exception {
		UserActivity page = openMyPage();
		page.findViewById(R.id.sina).performClick();
		Activity web = settle();
		assertTrue(host.screenText().contains("新浪微博"));
		WebView view = (WebView) web.findViewById(R.id.web_view);
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("n/%E6%9E%97%E5%B0%8F%E9%9B%A8%E7%88%B1%E9%98%85%E8%AF%BB"));
	}

	@Test
	public void relationPagesOfflineNeitherRepeatNorSkipNorMixUpUsers() throws Exception {
		for (int i = 10; i < 21; i++) {
			ObjectNode follow = server.array("follows").addObject();
			follow.put("from", addUser(i));
			follow.put("to", "lin");
			follow.put("time", 1719000000000L + i);
		}
		openMyPage().clickOnNumFans(null);
		UserRelationActivity fans = (UserRelationActivity) settle();
		XListView list = (XListView) fans.findViewById(R.id.list_view);
		assertEquals(10, rows(list));

		ConnectivityManager connectivity = (ConnectivityManager) fans.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		loadMore(list);
		assertEquals(10, rows(list));
		shadowOf(connectivity).setActiveNetworkInfo(online);
		loadMore(list);
		assertEquals(14, rows(list));
		assertFalse(list.isLoadMoreEnabled());

		// Offline, zhou's fans come from zhou's own cache (none yet), not from lin's.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Intent zhou = new Intent(fans, UserRelationActivity.class).putExtra(BaseUserRelationActicity.EXTRA_USER_NAME, "zhou")
				.putExtra(BaseUserRelationActicity.EXTRA_USER_PAGE_RELATION_TYPE, BaseUserRelationActicity.UserPageRelationType.FANS);
		Activity other = host.start(zhou, -1);
		settle();
		assertEquals(View.VISIBLE, other.findViewById(R.id.empty_content).getVisibility());
	}
}
