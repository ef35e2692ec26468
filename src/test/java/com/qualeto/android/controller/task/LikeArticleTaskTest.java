/*
 * Tests of liking an article from the article screen's bottom bar. Each test gets a fresh server
 * handle and host before opening an article with open. That method sets the article and item
 * fields, which like, tapLike and the assertions then read. The item is the server's own JSON
 * node, so changes the app makes on the server show in it directly. The tests cover an anonymous
 * like and unlike reflected in the list, the first-like prompt for a logged-in user, and a failing
 * like.
 */
package com.qualeto.android.controller.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.fragment.ReaderListFragment;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.view.PageDriver;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Liking an article from the article screen's bottom bar, and the first-like prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class LikeArticleTaskTest {
	private StubServer server;
	private AppHost host;
	/**
	 * Both are set by open and replaced on each call.
	 */
	private Activity article;
	private JsonNode item;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void launch() throws Exception {
		server = TestSupport.server();
		host = PageDriver.launch();
	}

	/** Opens the index-th article of the list; returns its like count on the stand-in. */
	private long open(int index) throws Exception {
		article = PageDriver.openFromList(host, index);
		PageDriver.load(PageDriver.page(article));
		item = server.find("items", "id", PageDriver.page(article).getItemId());
		// The count is named likes plus anonymous likes, for example 5 + 2 gives 7.
		return item.path("numUsersLikeIt").asLong() + item.path("numUsersWithoutNameLikeIt").asLong();
	}

	private String like() {
		return ((TextView) article.findViewById(R.id.like)).getText().toString();
	}

	/** Taps Like and waits until the bar shows count. */
	private void tapLike(long count) throws Exception {
		article.findViewById(R.id.like).performClick();
		// Polls until the bar's text equals the expected count exactly.
		TestSupport.idleUntil(() -> like().equals(String.valueOf(count)), 10000);
	}

	@Test
	public void anonymousLikeAndUnlikeShowOnPageAndInList() throws Exception {
		long likes = open(0);
		long anonymous = item.path("numUsersWithoutNameLikeIt").asLong();
		assertEquals(String.valueOf(likes), like());
		tapLike(likes + 1);
		// The page's script must report the liked state as true.
		assertTrue(PageDriver.js(PageDriver.page(article), "updateLikeState").asBoolean());
		assertEquals("已喜欢，可在我的主页查看", ShadowToast.getTextOfLatestToast());
		assertEquals(anonymous + 1, item.path("numUsersWithoutNameLikeIt").asLong());

		// The list shows the new count once it reloads.
		host.back();
		// The list fragment is found by its tag, and its load task is run in refresh mode so that
		// the list picks up the new count.
		FragmentActivity main = (FragmentActivity) host.settle(500, 5000);
		((ReaderListFragment) main.getSupportFragmentManager().findFragmentByTag("ReaderListFragment"))
				.getLoadReaderItemsTask().execute(LoadMode.REFRESH);
		host.settle(800, 10000);
		// The first content_layout on the main screen is the first row, the article liked above.
		TextView listed = (TextView) main.findViewById(R.id.content_layout).findViewById(R.id.item_num_likes);
		assertEquals(String.valueOf(likes + 1), listed.getText().toString());

		// The liked state comes back with the article, so the next tap takes the like back.
		assertEquals(likes + 1, open(0));
		tapLike(likes);
		assertFalse(PageDriver.js(PageDriver.page(article), "updateLikeState").asBoolean());
		assertEquals(anonymous, item.path("numUsersWithoutNameLikeIt").asLong());
	}

	@Test
	public void firstLikePromptsOnceAndIsRecorded() throws Exception {
		// Logged in as this user, the first like must raise the prompt.
		TestSupport.login(host.top(), "lin@example.com", "secret1");
		long likes = open(0);
		// Cancel drops the like, and the prompt comes again.
		article.findViewById(R.id.like).performClick();
		host.settle(500, 5000);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(article.getString(R.string.first_action_hint_like_article),
				((TextView) prompt.findViewById(R.id.message)).getText().toString());
		// The third button cancels: the count stays at likes and the prompt must come again.
		prompt.findViewById(R.id.button_stub_3).performClick();
		host.settle(500, 3000);
		assertEquals(String.valueOf(likes), like());
		article.findViewById(R.id.like).performClick();
		host.settle(500, 5000);
		prompt = ShadowDialog.getLatestDialog();
		// The first button confirms: the like goes through and the server records one prompt,
		// FIRST_ITEM_LIKE, for that user.
		prompt.findViewById(R.id.button_stub_1).performClick();
		TestSupport.idleUntil(() -> like().equals(String.valueOf(likes + 1))
				&& server.data().path("prompts").path("lin").size() == 1, 10000);
		assertEquals("FIRST_ITEM_LIKE", server.data().path("prompts").path("lin").get(0).asText());

		// Another article, which lin likes already: unlike and like again, with no prompt.
		host.back();
		host.settle(500, 5000);
		// The second article is already liked by this user, so tapping gives second - 1 and
		// tapping again restores second.
		long second = open(1);
		tapLike(second - 1);
		tapLike(second);
		// The latest dialog is still the earlier prompt, so no new prompt was shown.
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedLikeSaysSoAndKeepsTheCount() throws Exception {
		long likes = open(0);
		// The article is gone from the stand-in meanwhile.
		for (Iterator<JsonNode> items = server.data().get("items").getElements(); items.hasNext();) {
			if (items.next() == item) {
				items.remove();
			}
		}
		article.findViewById(R.id.like).performClick();
		host.settle(800, 5000);
		// The failure toast shows and the bar keeps the original count.
		assertEquals(article.getString(R.string.toast_like_article_error), ShadowToast.getTextOfLatestToast());
		assertEquals(String.valueOf(likes), like());
	}
}
