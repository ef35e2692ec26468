/*
 * Runs the article reader end to end under Robolectric, with PageDriver acting as a shadow. Each
 * test launches the app host, opens an article from the main list by row index and loads its page.
 * It then compares what the page's JavaScript calls and the native views show against the stub
 * server's data. Helpers count comments straight from that data, find a list row's title by the
 * item's metadata and synthesize a three-event swipe, so every expected value comes from the same
 * fixture the app reads.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.view.ArticleMoreDialog;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.PageDriver;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class ArticleActivityTest {
	/**
	 * Stub backend for the current test. Its data() tree is where expected values are computed
	 * from, and tests write into it to simulate other users acting meanwhile.
	 */
	private StubServer server;
	private AppHost host;

	@BeforeClass
	public static void startServer() throws Exception {
		// Obtains the stub server once before any test runs. launch() calls the same method again
		// before each test to fill the server field.
		TestSupport.server();
	}

	@Before
	public void launch() throws Exception {
		server = TestSupport.server();
		// Launched through PageDriver so the main list is on top; every test opens articles from
		// it by row index.
		host = PageDriver.launch();
	}

	@Test
	public void readsArticlesFromTheListAndGreysThemOnBack() throws Exception {
		ArticlePage page = PageDriver.page(PageDriver.openFromList(host, 0));
		String itemId = page.getItemId();
		// The list entry whose metadata and websiteName must match the title and source passed to
		// setArticleInfo.
		JsonNode item = server.find("items", "id", itemId);
		JsonNode content = PageDriver.load(page);
		// Paragraphs beginning with "{image:" pass without a content check. Every other fixture
		// paragraph must appear somewhere in the loaded content.
		for (JsonNode paragraph : server.data().path("contents").path(itemId).path("paragraphs")) {
			assertTrue(paragraph.asText().startsWith("{image:") || content.path("content").asText().contains(paragraph.asText()));
		}
		JsonNode info = PageDriver.js(page, "setArticleInfo");
		assertEquals(item.path("metadata").asText(), info.path("title").asText());
		assertEquals(item.path("websiteName").asText(), info.path("source").asText());
		// The expected count comes from comments(itemId), so the JavaScript info and the native
		// comment button are both checked against the current fixture, not a fixed number.
		assertEquals(comments(itemId), info.path("numComments").asInt());
		assertEquals(String.valueOf(comments(itemId)), ((TextView) host.top().findViewById(R.id.comment)).getText());

		PageDriver.back(host);
		// Going back must leave the opened article's list title in the read colour; titleOf finds
		// the row by the item's metadata.
		assertEquals(host.top().getResources().getColor(R.color.reader_item_content_read), titleOf(item).getCurrentTextColor());

		ArticlePage second = PageDriver.page(PageDriver.openFromList(host, 1));
		// Opening row 1 must give a new ArticlePage rather than reusing the first one.
		assertNotSame(page, second);
		PageDriver.load(second);
		assertEquals(server.find("items", "id", second.getItemId()).path("metadata").asText(),
				PageDriver.js(second, "setArticleInfo").path("title").asText());
	}

	@Test
	public void barFollowsMenuKeyAndPageEndAndFlingsSwitchScreens() throws Exception {
		Activity article = PageDriver.openFromList(host, 0);
		ArticlePage page = PageDriver.page(article);
		PageDriver.load(page);
		View bar = article.findViewById(R.id.bottom_menu_layout);
		// A content height of 5000 leaves room to scroll. The bar's state is read from its tag,
		// which holds View.INVISIBLE or View.VISIBLE: a swipe from y 600 to 300 hides the bar, and
		// the reverse swipe shows it.
		PageDriver.setContentHeight(page, 5000);
		swipe(article, 300, 600, 300, 300);
		assertEquals(View.INVISIBLE, bar.getTag());
		swipe(article, 300, 300, 300, 600);
		assertEquals(View.VISIBLE, bar.getTag());
		article.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.INVISIBLE, bar.getTag());
		// Scrolling to 20000, four times the content height, reaches the page end, which must
		// bring the bar back even though the menu key had just hidden it.
		page.getWebView().scrollTo(0, 5000 * 4);
		assertEquals(View.VISIBLE, bar.getTag());

		// Someone comments meanwhile: the comment screen brings the new count back.
		ObjectNode comment = server.array("comments").addObject();
		comment.put("id", "c-new");
		comment.put("source", "site");
		comment.put("itemId", page.getItemId());
		comment.put("userId", "u2");
		comment.put("content", "说得好");
		comment.put("commentTime", System.currentTimeMillis());
		// A right-to-left swipe from x 400 to 40 must open the comment screen for this article.
		swipe(article, 400, 300, 40, 300);
		assertTrue(host.settle(500, 10000) instanceof CommentFragmentActivity);
		host.back();
		assertSame(article, host.settle(500, 10000));
		// After returning, both the native button and updateCommentsCount must reflect the comment
		// added above, since comments() now counts c-new too.
		assertEquals(String.valueOf(comments(page.getItemId())), ((TextView) article.findViewById(R.id.comment)).getText());
		assertEquals(comments(page.getItemId()), PageDriver.js(page, "updateCommentsCount").asInt());

		swipe(article, 40, 300, 400, 300);
		// A left-to-right swipe finishes the article, and the result intent carries the itemId
		// back to the list.
		assertTrue(article.isFinishing());
		assertEquals(page.getItemId(), shadowOf(article).getResultIntent().getStringExtra("itemId"));
	}

	@Test
	public void moreDialogChangesTextSizeAndKeepsNightMode() throws Exception {
		Activity article = PageDriver.openFromList(host, 0);
		ArticlePage page = PageDriver.page(article);
		PageDriver.load(page);
		article.findViewById(R.id.more).performClick();
		Dialog more = ShadowDialog.getLatestDialog();
		SeekBar slider = (SeekBar) more.findViewById(R.id.seek_text_size);
		// Calls the seek bar's listener directly as if from the user; progress 50 must give a page
		// font size of 20.0.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 50, true);
		assertEquals(20.0, PageDriver.js(page, "setFontSize").asDouble(), 0);
		CheckBox night = (CheckBox) more.findViewById(R.id.night_mode);
		night.setChecked(true);
		assertTrue(PageDriver.js(page, "updateSkins").asBoolean());
		more.dismiss();
		// Reopened, the dialog still says night and leaves the page night.
		article.findViewById(R.id.more).performClick();
		// The second click must show the same dialog instance, with its checkbox still checked and
		// the page still in night skin.
		assertTrue(more.isShowing() && night.isChecked() && PageDriver.js(page, "updateSkins").asBoolean());
		more.dismiss();
		PageDriver.back(host);
		JsonNode next = PageDriver.load(PageDriver.page(PageDriver.openFromList(host, 1)));
		// The next article loads with font size 20 and night on, so both settings outlive the
		// article they were changed in.
		assertEquals(20.0, next.path("fontSize").asDouble(), 0);
		assertTrue(next.path("night").asBoolean());
	}

	@Test
	public void moreDialogWithoutTheNightModeBoxTakesATheme() throws Exception {
		Activity article = PageDriver.openFromList(host, 0);
		// Subclass whose view has the night_mode checkbox removed and whose show() applies the
		// night theme right after showing. updateView and updateTextSize do nothing, so the test
		// only checks that showing in night mode works without the box.
		ArticleMoreDialog more = new ArticleMoreDialog(article, 0, 0, 480, TestSupport.inject(PreferencesHelper.class)) {
			@Override
			protected View getView() {
				View view = super.getView();
				View night = view.findViewById(R.id.night_mode);
				((ViewGroup) night.getParent()).removeView(night);
				return view;
			}

			@Override
			public void show() {
				super.show();
				updateResources(ThemeMode.NIGHT);
			}

			@Override
			public void updateView(ThemeMode themeMode) {
			}

			@Override
			protected void updateTextSize(float textSize) {
			}
		};
		more.show(ThemeMode.NIGHT);
		assertTrue(more.isShowing());
	}

	private int comments(String itemId) {
		// Counts fixture comments whose itemId equals the argument; none gives 0. Example: three
		// comments, two of them on i1, give 2 for "i1".
		int count = 0;
		for (JsonNode comment : server.data().path("comments")) {
			count += itemId.equals(comment.path("itemId").asText()) ? 1 : 0;
		}
		return count;
	}

	private TextView titleOf(JsonNode item) {
		List<View> items = new ArrayList<View>();
		// Collects every content_layout view under the top activity's decor view. The row whose
		// title text equals the item's metadata is the one returned.
		PageDriver.find(host.top().getWindow().getDecorView(), R.id.content_layout, items);
		for (View view : items) {
			TextView title = (TextView) view.findViewById(R.id.title);
			if (title.getText().toString().equals(item.path("metadata").asText())) {
				return title;
			}
		}
		// No row matched, so the test fails with the item in the message.
		throw new AssertionError(item);
	}

	private static void swipe(Activity activity, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		// The down, move and up events share the down time t and arrive 20 ms apart, with the move
		// at the midpoint. For example, 400,300 to 40,300 passes through 220,300.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
	}
}
