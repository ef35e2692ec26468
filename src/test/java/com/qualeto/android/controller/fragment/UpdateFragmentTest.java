/*
 * Tests of the updates feed, which switches between a site feed and a friends feed from a popup
 * under the title. Each feed keeps its own cache file, read back through FileHelper. openFeed must
 * run first, because it sets the feed and list fields that pickFeed, entries and the assertions
 * use. A logged-in launch gets both feeds; a launch without login gets only the site feed.
 */
package com.qualeto.android.controller.fragment;

import static com.qualeto.android.TestSupport.*;
import static com.qualeto.android.UpdatesScreens.*;
import static com.qualeto.android.controller.activity.CommentScreens.pick;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter.UpdatesData;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest {
	private AppHost host = new AppHost();
	/**
	 * Both fields are set by openFeed and then read by the helpers.
	 */
	private UpdateFragment feed;
	private XListView list;

	@BeforeClass
	public static void startServer() throws Exception {
		server();
	}

	private void openFeed(boolean login) throws Exception {
		server();
		MainActivity main = launch(host, login);
		openChannel(host, main, ChannelItem.UPDATE);
		feed = main.getFragment(UpdateFragment.class);
		list = (XListView) feed.getView().findViewById(R.id.update_list);
		loaded(list);
	}

	/** Picks a feed in the top bar's popup, which a click on the title opens. */
	private void pickFeed(int index) throws Exception {
		// The list object is kept only to compare references with, so the wait ends once the
		// adapter holds a different list.
		List<MobileUpdateEntry> shown = entries();
		((View) feed.getView().findViewById(R.id.title).getParent()).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		clickRow((ListView) popup.getContentView().findViewById(R.id.list), index);
		// The feed's cache shows, or else it loads.
		idleUntil(() -> entries() != shown && !list.isRefreshing(), 20000);
		// Index 0 is the site feed and 1 the friends feed, as the title shows.
		assertEquals(index == 0 ? "站内动态 | " : "好友动态 | ", text(feed.getView().findViewById(R.id.title)));
	}

	private List<MobileUpdateEntry> entries() {
		// The XListView wraps its adapter in a HeaderViewListAdapter, which must be unwrapped to
		// reach the entries.
		return ((BaseUpdateEntriesAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getUpdatesData().getUpdateEntries();
	}

	private static MobileUpdateEntry cached(String file, int index) throws Exception {
		// Reads a feed's cache file and returns its entry at the given index.
		return inject(FileHelper.class).read(file, UpdatesData.class).getUpdateEntries().get(index);
	}

	private static View prompt() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns the latest dialog's first button while that dialog is showing, or null.
		return dialog.isShowing() ? dialog.findViewById(R.id.button_stub_1) : null;
	}

	@Test
	public void siteFeedRowsOpenTheirPagesAndTheFriendsFeedIsCachedRefreshedAndLoadedMore() throws Exception {
		openFeed(true);
		assertEquals(10, entries().size());
		// Row positions run one ahead of entry indexes, hence liked - 1 below.
		int liked = rowWith(list, "喜欢了文章");
		row(list, liked).findViewById(R.id.title).performClick();
		assertEquals(entries().get(liked - 1).getItem().getId(), itemId(host.waitFor(ArticleActivity.class, 10000)));
		host.back();
		row(list, liked).findViewById(R.id.screen_name).performClick();
		assertEquals(entries().get(liked - 1).getActionUser().getScreenName(),
				host.waitFor(UserActivity.class, 10000).getIntent().getStringExtra("screenName"));
		host.back();
		host.waitFor(MainActivity.class, 10000);

		pickFeed(1);
		for (MobileUpdateEntry entry : entries()) {
			assertTrue(entry.getActionUser().getScreenName().matches("周明|陈思"));
		}
		// A like posted by another user must reach the friends feed on refresh, appear first and
		// be written to its cache.
		postAs("zhou@example.com", "secret2", "record", "action", "LIKED", "id", "i3");
		list.fakePullRefresh();
		loaded(list);
		assertTrue(text(row(list, 1)).startsWith("周明 | 喜欢了文章 | "));
		assertEquals("i3", entries().get(0).getItem().getId());
		assertEquals("i3", cached("friends_updates", 0).getItem().getId());
		int shown = entries().size();
		// The last adapter row holds the footer, whose click loads more entries.
		row(list, list.getAdapter().getCount() - 1).findViewById(R.id.xlistview_footer_content).performClick();
		loaded(list);
		assertTrue(entries().size() > shown);

		pickFeed(0);
		assertEquals(10, entries().size());
		// Returning to the site feed must show its ten entries, led by the cached first entry's
		// action time.
		assertEquals(cached("site_updates", 0).getActionTime(), entries().get(0).getActionTime());
	}

	/** The slip: the comment handler made for the first feed went on writing to that feed's cache. */
	@Test
	public void aCommentLikedOnTheFriendsFeedGoesToItsOwnCache() throws Exception {
		openFeed(true);
		// Opening and cancelling the comment menu on the site feed first creates the comment
		// handler while that feed is current.
		row(list, rowWith(list, "发表了评论")).findViewById(R.id.comment_content).performClick();
		pick("取消");
		// Snapshot of the site cache's first entry, which must be unchanged at the end.
		MobileUpdateEntry site = cached("site_updates", 0);

		pickFeed(1);
		int position = rowWith(list, "发表了评论");
		View comment = row(list, position).findViewById(R.id.comment_content);
		MobileCommentDetail detail = (MobileCommentDetail) comment.getTag();
		assertFalse(detail.isLikedByLogin());
		comment.performClick();
		pick("赞");
		// The first comment like is explained once; it goes ahead on the prompt's button.
		idleUntil(() -> detail.isLikedByLogin() || prompt() != null, 20000);
		if (prompt() != null) {
			prompt().performClick();
		}
		idleUntil(() -> detail.isLikedByLogin(), 20000);
		// The friends cache entry at position - 1 must now be liked, while the site cache is left
		// untouched.
		assertTrue(((MobileCommentUpdateEntry) cached("friends_updates", position - 1)).getCommentDetail().isLikedByLogin());
		assertEquals(site.getActionTime(), cached("site_updates", 0).getActionTime());
	}

	@Test
	public void withoutLoginThereIsOnlyTheSiteFeed() throws Exception {
		openFeed(false);
		// Without login the feed switch arrow is hidden, and a click on the title opens no popup.
		assertEquals(View.GONE, feed.getView().findViewById(R.id.triangle).getVisibility());
		((View) feed.getView().findViewById(R.id.title).getParent()).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}
}
