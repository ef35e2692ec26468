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
import com.qualeto.android.view.ArticlePage;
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

/**
 * Liking an article from the article screen's bottom bar, anonymous and logged in, and the
 * first-like prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class LikeArticleTaskTest {
	private StubServer server;
	private AppHost host;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void launch() throws Exception {
		server = TestSupport.server();
		host = PageDriver.launch();
	}

	private Activity open(int index) throws Exception {
		Activity article = PageDriver.openFromList(host, index);
		PageDriver.load(PageDriver.page(article));
		return article;
	}

	private static String like(Activity article) {
		return ((TextView) article.findViewById(R.id.like)).getText().toString();
	}

	private static void waitForLike(final Activity article, final long count) throws Exception {
		TestSupport.idleUntil(() -> like(article).equals(String.valueOf(count)), 10000);
	}

	private static long likes(JsonNode item) {
		return item.path("numUsersLikeIt").asLong() + item.path("numUsersWithoutNameLikeIt").asLong();
	}

	@Test
	public void anonymousLikeAndUnlikeShowOnPageAndInList() throws Exception {
		Activity article = open(0);
		ArticlePage page = PageDriver.page(article);
		String itemId = page.getItemId();
		JsonNode item = server.find("items", "id", itemId);
		long likes = likes(item);
		long anonymous = item.path("numUsersWithoutNameLikeIt").asLong();
		assertEquals(String.valueOf(likes), like(article));

		article.findViewById(R.id.like).performClick();
		waitForLike(article, likes + 1);
		assertTrue(PageDriver.js(page, "updateLikeState").asBoolean());
		assertEquals("已喜欢，可在我的主页查看", ShadowToast.getTextOfLatestToast());
		assertEquals(anonymous + 1, item.path("numUsersWithoutNameLikeIt").asLong());

		// The list shows the new count once it reloads.
		host.back();
		FragmentActivity main = (FragmentActivity) host.settle(500, 5000);
		((ReaderListFragment) main.getSupportFragmentManager().findFragmentByTag(ReaderListFragment.class.getSimpleName()))
				.getLoadReaderItemsTask().execute(LoadMode.REFRESH);
		host.settle(800, 10000);
		TextView listCount = (TextView) main.findViewById(R.id.content_layout).findViewById(R.id.item_num_likes);
		assertEquals(String.valueOf(likes + 1), listCount.getText().toString());

		// The liked state comes back with the article, so the next tap takes the like back.
		article = open(0);
		assertEquals(itemId, PageDriver.page(article).getItemId());
		article.findViewById(R.id.like).performClick();
		waitForLike(article, likes);
		assertFalse(PageDriver.js(PageDriver.page(article), "updateLikeState").asBoolean());
		assertEquals(anonymous, item.path("numUsersWithoutNameLikeIt").asLong());
	}

	@Test
	public void firstLikePromptsOnceAndIsRecorded() throws Exception {
		TestSupport.login(host.top(), "lin@example.com", "secret1");
		Activity article = open(0);
		JsonNode item = server.find("items", "id", PageDriver.page(article).getItemId());
		long likes = likes(item);

		// Cancel drops the like; the prompt comes again.
		article.findViewById(R.id.like).performClick();
		host.settle(500, 5000);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals("你喜欢的文章会同步到已绑定的微博，可以在帐号设置里修改同步方式。",
				((TextView) prompt.findViewById(R.id.message)).getText().toString());
		prompt.findViewById(R.id.button_stub_3).performClick();
		host.settle(500, 3000);
		assertEquals(likes, likes(item));
		article.findViewById(R.id.like).performClick();
		host.settle(500, 5000);
		prompt = ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.button_stub_1).performClick();
		waitForLike(article, likes + 1);
		TestSupport.idleUntil(() -> server.data().path("prompts").path("lin").size() == 1, 10000);
		assertEquals("FIRST_ITEM_LIKE", server.data().path("prompts").path("lin").get(0).asText());

		// Another article (which lin already likes): unlike and like again, with no prompt.
		host.back();
		host.settle(500, 5000);
		article = open(1);
		item = server.find("items", "id", PageDriver.page(article).getItemId());
		likes = likes(item);
		article.findViewById(R.id.like).performClick();
		waitForLike(article, likes - 1);
		article.findViewById(R.id.like).performClick();
		waitForLike(article, likes);
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedLikeSaysSoAndKeepsTheCount() throws Exception {
		Activity article = open(0);
		String count = like(article);
		// The article is gone from the server meanwhile.
		Iterator<JsonNode> items = server.data().get("items").getElements();
		while (items.hasNext()) {
			if (items.next().path("id").asText().equals(PageDriver.page(article).getItemId())) {
				items.remove();
			}
		}
		article.findViewById(R.id.like).performClick();
		host.settle(800, 5000);
		assertEquals(article.getString(R.string.toast_like_article_error), ShadowToast.getTextOfLatestToast());
		assertEquals(count, like(article));
	}
}
