package com.qualeto.android.controller.fragment;

import static com.qualeto.android.UpdatesScreens.byText;
import static com.qualeto.android.UpdatesScreens.clickRow;
import static com.qualeto.android.UpdatesScreens.openChannel;
import static com.qualeto.android.UpdatesScreens.pickMenu;
import static com.qualeto.android.UpdatesScreens.postAs;
import static com.qualeto.android.UpdatesScreens.row;
import static com.qualeto.android.UpdatesScreens.rowWith;
import static com.qualeto.android.UpdatesScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter.UpdatesData;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest {
	private AppHost host;
	private MainActivity main;
	private UpdateFragment feed;
	private XListView list;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		host = new AppHost();
		host.launch();
		main = (MainActivity) host.settle(2500, 30000);
	}

	private void openFeed() throws Exception {
		openChannel(host, main, ChannelItem.UPDATE);
		feed = main.getFragment(UpdateFragment.class);
		list = (XListView) feed.getView().findViewById(R.id.update_list);
		settle();
	}

	private void settle() throws Exception {
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 2 && !list.isRefreshing() && !list.isLoadingMore(), 20000);
	}

	private String title() {
		return ((TextView) feed.getView().findViewById(R.id.title)).getText().toString();
	}

	/** Picks a feed from the top bar's popup, which a click on the title opens. */
	private void pickFeed(String name) throws Exception {
		((View) feed.getView().findViewById(R.id.title).getParent()).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		clickRow((ListView) popup.getContentView().findViewById(R.id.list), Arrays.asList("站内动态", "好友动态").indexOf(name));
		host.settle(800, 10000);
		settle();
		assertEquals(name, title());
	}

	private List<MobileUpdateEntry> entries() {
		return ((BaseUpdateEntriesAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getUpdatesData().getUpdateEntries();
	}

	private static UpdatesData cache(String name) throws Exception {
		return TestSupport.inject(FileHelper.class).read(name, UpdatesData.class);
	}

	private static String cacheFile(String name) throws Exception {
		return new String(Files.readAllBytes(TestSupport.inject(FileHelper.class).getCacheFile(name, true).toPath()), "UTF-8");
	}

	@Test
	public void siteAndFriendsFeedsSwitchedInThePopupEachCachedRefreshedAndLoadedMore() throws Exception {
		TestSupport.login(main, "lin@example.com", "secret1");
		openFeed();
		assertEquals("站内动态", title());
		assertEquals(10, entries().size());

		pickFeed("好友动态");
		for (MobileUpdateEntry entry : entries()) {
			assertTrue(Arrays.asList("周明", "陈思").contains(entry.getActionUser().getScreenName()));
		}
		postAs("zhou@example.com", "secret2", "record", "action", "LIKED", "id", "i3");
		list.fakePullRefresh();
		settle();
		assertEquals("i3", entries().get(0).getItem().getId());
		assertTrue(text(row(list, 1)).startsWith("周明 | 喜欢了文章 | "));
		assertEquals("i3", cache("friends_updates").getUpdateEntries().get(0).getItem().getId());
		int shown = entries().size();
		row(list, list.getAdapter().getCount() - 1).findViewById(R.id.xlistview_footer_content).performClick();
		settle();
		assertTrue(entries().size() > shown);

		pickFeed("站内动态");
		assertEquals(10, entries().size());
		assertEquals(cache("site_updates").getUpdateEntries().get(0).getActionTime(), entries().get(0).getActionTime());
	}

	@Test
	public void withoutLoginOnlyTheSiteFeedAndRowsOpenTheArticleTheCommentMenuAndTheUser() throws Exception {
		openFeed();
		assertEquals(View.GONE, feed.getView().findViewById(R.id.triangle).getVisibility());
		main.clickOnUpdateType(null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// A user's page asks for a login.
		TestSupport.login(main, "lin@example.com", "secret1");

		int position = rowWith(list, "喜欢了文章");
		MobileUpdateEntry liked = entries().get(position - 1);
		row(list, position).findViewById(R.id.title).performClick();
		Activity article = host.waitFor(ArticleActivity.class, 10000);
		assertEquals(liked.getItem().getId(), ((ArticleInfo) article.getIntent().getParcelableExtra("articleInfo")).getItemId());
		host.back();
		host.waitFor(MainActivity.class, 10000);

		row(list, position).findViewById(R.id.screen_name).performClick();
		assertEquals(liked.getActionUser().getScreenName(), host.waitFor(UserActivity.class, 10000).getIntent().getStringExtra("screenName"));
		host.back();
		host.waitFor(MainActivity.class, 10000);

		View comment = row(list, rowWith(list, "发表了评论")).findViewById(R.id.comment_content);
		comment.performClick();
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		assertEquals("回复" + ((MobileCommentDetail) comment.getTag()).getComment().getUser().getScreenName() + " | ", text(row(menu, 0)));
	}

	/** The slip: the comment handler made for the first feed went on writing to that feed's cache. */
	@Test
	public void aCommentLikedOnTheFriendsFeedGoesToItsOwnCache() throws Exception {
		TestSupport.login(main, "lin@example.com", "secret1");
		openFeed();
		row(list, rowWith(list, "发表了评论")).findViewById(R.id.comment_content).performClick();
		pickMenu("取消");
		String site = cacheFile("site_updates");

		pickFeed("好友动态");
		int position = rowWith(list, "发表了评论");
		View comment = row(list, position).findViewById(R.id.comment_content);
		final MobileCommentDetail detail = (MobileCommentDetail) comment.getTag();
		assertFalse(detail.isLikedByLogin());
		comment.performClick();
		pickMenu("赞");
		host.settle(800, 10000);
		Dialog prompt = ShadowDialog.getLatestDialog();
		if (prompt.isShowing() && byText(prompt.getWindow().getDecorView(), "知道了") != null) {
			byText(prompt.getWindow().getDecorView(), "知道了").performClick();
		}
		TestSupport.idleUntil(() -> detail.isLikedByLogin(), 10000);

		assertTrue(((MobileCommentUpdateEntry) cache("friends_updates").getUpdateEntries().get(position - 1)).getCommentDetail().isLikedByLogin());
		assertEquals(site, cacheFile("site_updates"));
	}
}
