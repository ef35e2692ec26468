/*
 * The tests launch the main screen for a fresh AppHost, since JUnit builds a new instance per
 * test, and work the reader list, its footer, its carousel header and the ad tab. They edit server
 * data before or during a run to shape what loads. Assertions go through the ids() helper and the
 * local helpers first, row and title. Those helpers walk the live view tree, so they only reach
 * rows that are currently laid out.
 */
package com.qualeto.android.controller.fragment;

import static com.qualeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.WebViewActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.view.ReaderListHeaderView;
import com.qualeto.android.view.ReaderListView;

import java.util.function.Predicate;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** A channel's article list: pages, refresh, read items, the home channel's carousel and ad tab. */
@RunWith(RobolectricTestRunner.class)
public class ReaderListFragmentTest {
	/**
	 * Re-fetched before each test by setUp, so edits to its data apply to the run that follows.
	 */
	private StubServer server;
	private AppHost host = new AppHost();

	@BeforeClass
	public static void startServer() throws Exception {
		server();
	}

	@Before
	public void setUp() throws Exception {
		server = server();
	}

	@Test
	public void pagesLoadMoreAndAPullRefreshes() throws Exception {
		MainActivity main = startMain(host);
		ReaderListView list = readerList(main);
		// The first page's first three items with big images went to the carousel.
		assertEquals("[i4, i5, i6, i7, i8]", ids(main));
		// The footer is clicked directly to load the next page. The test then waits until loading
		// stops before reading ids again.
		View footer = list.findViewById(R.id.xlistview_footer_content);
		footer.performClick();
		idleUntil(() -> !list.isLoadingMore(), 10000);
		// Pages hold eight items: the first page is i1–i8 with i1–i3 in the carousel, the second
		// adds i9–i16 and the third adds i17–i24.
		assertTrue(ids(main).endsWith("i8, i9, i10, i11, i12, i13, i14, i15, i16]"));
		footer.performClick();
		idleUntil(() -> !list.isLoadingMore(), 10000);
		assertTrue(ids(main).endsWith("i16, i17, i18, i19, i20, i21, i22, i23, i24]"));
		// After the third page the footer must be gone.
		assertEquals("the last page", View.GONE, footer.getVisibility());

		// The new item goes in front of the server's list, so only a refresh from the top can show
		// it.
		ObjectNode fresh = server.array("items").insertObject(0);
		fresh.put("id", "i0");
		fresh.put("minutesAgo", 1);
		// Scrolled back to the top, a pull down past the header's height refreshes.
		idleUntil(() -> {
			// Scrolls up by one list height on each poll until the first position is 0, because
			// the pull gesture only refreshes from the top.
			list.scrollListBy(-list.getHeight());
			return list.getFirstVisiblePosition() == 0;
		}, 5000);
		// Each pair is an action and a y coordinate: down at 10, moves to 160 and 400, up at 400,
		// a pull of 390 pixels at x 100.
		int[][] pull = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 160}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
		for (int[] event : pull) {
			list.onTouchEvent(MotionEvent.obtain(0, 0, event[0], 100, event[1], 0));
		}
		idleUntil(() -> !list.isRefreshing(), 10000);
		// After the refresh the new item leads, followed by the first page's items outside the
		// carousel.
		assertEquals("[i0, i4, i5, i6, i7]", ids(main));
		assertEquals(View.VISIBLE, footer.getVisibility());
	}

	@Test
	public void aReadArticleIsGreyedInItsChannel() throws Exception {
		MainActivity main = startMain(host);
		ReaderListView list = readerList(main);
		// Two rows are tapped back to back. Only the first may start an article, which the null
		// check on the next started activity confirms.
		row(list, 0).performClick();
		row(list, 1).performClick();
		Activity article = host.waitFor(ArticleActivity.class, 10000);
		assertEquals("i4", ((ArticleInfo) article.getIntent().getParcelableExtra("articleInfo")).getItemId());
		assertNull("one article at a time", shadowOf(main).peekNextStartedActivityForResult());
		// The article screen hands back the id with the read flag once its content was shown.
		article.setResult(Activity.RESULT_OK, new Intent().putExtra("itemId", "i4").addFlags(BaseArticleActivity.FLAG_READ_ARTICLE));
		article.finish();
		host.waitFor(MainActivity.class, 10000);
		idleUntil(() -> true, 0);
		// Rows are compared by their title's current text colour against the read and unread
		// colour resources.
		int read = main.getResources().getColor(R.color.reader_item_content_read);
		int unread = main.getResources().getColor(R.color.color_7);
		assertEquals(read, title(list, 0));
		assertEquals(unread, title(list, 1));

		// Read ids are kept per channel: in 科技 the same item is unread.
		ChannelListFragment menu = main.getFragment(ChannelListFragment.class);
		// Channel adapter position 6 is another channel. The wait ends only once its own items
		// have loaded, with i1 listed first.
		menu.clickOnItem(menu.getChannelListAdapter().getItem(6));
		idleUntil(() -> !list.isRefreshing() && ids(main).startsWith("[i1, i4"), 10000);
		assertEquals(unread, title(list, 1));
		menu.clickOnItem(ChannelItem.MAIN);
		// Switching back to the main channel must show i4 greyed again, so read state outlives the
		// channel switch.
		idleUntil(() -> !list.isRefreshing() && ids(main).startsWith("[i4"), 10000);
		assertEquals(read, title(list, 0));
	}

	@Test
	public void theCarouselShowsBigImagesAndATapOpensTheArticle() throws Exception {
		View reader = startMain(host).getFragment(ReaderListFragment.class).getView();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.viewpager);
		TextView title = (TextView) reader.findViewById(R.id.reader_list_header_view_title);
		// The carousel holds the three big-image items, and its title follows the current page.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("国产大模型迎来新一轮升级，推理速度提升一倍", title.getText().toString());
		// Jumps to page 1 without animation. After idling, the title must be that page's article.
		pager.setCurrentItem(1, false);
		idleUntil(() -> true, 0);
		assertEquals("央行宣布下调存款准备金率0.25个百分点", title.getText().toString());
		// A down and an up at the same point, 50 ms apart, make a tap on the pager, which opens
		// the article on page 1, i2.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 50, 0));
		Activity article = host.waitFor(ArticleActivity.class, 10000);
		assertEquals("i2", ((ArticleInfo) article.getIntent().getParcelableExtra("articleInfo")).getItemId());
	}

	@Test
	public void aTwoPageCarouselHandsASwipePastItsLastPageToTheList() throws Exception {
		// Clears the big-image ids of every item from index 2 on, leaving two carousel items.
		for (int i = 2; i < server.data().get("items").size(); i++) {
			((ObjectNode) server.data().get("items").get(i)).putArray("obBigImageIds");
		}
		View reader = startMain(host).getFragment(ReaderListFragment.class).getView();
		ReaderListHeaderView header = (ReaderListHeaderView) first(reader, view -> view instanceof ReaderListHeaderView);
		assertEquals(2, header.getViewPager().getAdapter().getCount());
		header.getViewPager().setCurrentItem(1, false);
		// Ten pixels below the header's top keeps both events inside the header.
		float y = header.getTop() + 10;
		// On the last page, a move from x 200 to x 100 is a leftward swipe past the end. The
		// header must then report interception so that the list takes the gesture.
		header.shouldIntercept(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
		assertTrue(header.shouldIntercept(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, y, 0)));
	}

	@Test
	public void theAdTabShowsTheAdPageOnTheHomeChannelOnly() throws Exception {
		MainActivity main = startMain(host);
		PreferencesHelper prefs = inject(PreferencesHelper.class);
		// Waits until the stored ad switch reads true. The default of false means the wait only
		// ends once true has actually been written.
		idleUntil(() -> prefs.get(Boolean.class, R.id.taobao_ad_enabled, false), 10000);
		View reader = main.getFragment(ReaderListFragment.class).getView();
		((View) adTab(reader).getParent()).performClick();
		WebView adPage = (WebView) first(reader, view -> view instanceof WebView);
		String page = server.url() + "app/mobile/auto_app/ad/taobao";
		assertEquals(page, shadowOf(adPage).getLastLoadedUrl());
		// A product link opens in a page of its own.
		shadowOf(adPage).getWebViewClient().shouldOverrideUrlLoading(adPage, page + "/x");
		assertEquals(page + "/x", host.waitFor(WebViewActivity.class, 10000).getIntent().getStringExtra("url"));
		host.top().finish();
		host.waitFor(MainActivity.class, 10000);

		ChannelListFragment menu = main.getFragment(ChannelListFragment.class);
		// In another channel the ad page is hidden and the tab is not shown. On the main channel
		// the tab returns.
		menu.clickOnItem(menu.getChannelListAdapter().getItem(6));
		assertEquals(View.GONE, adPage.getVisibility());
		assertNull(adTab(reader));
		menu.clickOnItem(ChannelItem.MAIN);
		assertNotNull(adTab(reader));
	}

	private static View adTab(View reader) {
		// Matches a shown TextView whose text is the ad tab's label, giving null when the tab is
		// hidden.
		return first(reader, view -> view instanceof TextView && "精选".equals(((TextView) view).getText().toString()));
	}

	/** The first shown view, depth first, that matches; or null. */
	private static View first(View view, Predicate<View> matches) {
		// A view that is not visible ends the search with null, without visiting its children. A
		// visible view that matches is returned. For example, a GONE group holding the target
		// yields null.
		if (view.getVisibility() != View.VISIBLE || matches.test(view)) {
			return view.getVisibility() == View.VISIBLE ? view : null;
		}
		// The instanceof check is in the loop condition, so a plain view runs no iterations and
		// falls through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = first(((ViewGroup) view).getChildAt(i), matches);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The row of the index-th entry (after the pull header and the carousel). */
	private static View row(ReaderListView list, int index) {
		// The child index is headers plus index minus the first visible position. For example,
		// with two headers, index 1 and first visible 0, it is child 3. Only rows on screen exist
		// as children.
		return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition()).findViewById(R.id.content_layout);
	}

	private static int title(ReaderListView list, int index) {
		// Returns the title's current colour for comparison with the read and unread colour
		// resources.
		return ((TextView) row(list, index).findViewById(R.id.title)).getCurrentTextColor();
	}
}
