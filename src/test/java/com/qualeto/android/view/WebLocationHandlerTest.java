package com.qualeto.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.UserListActivity;
import com.qualeto.android.controller.activity.WebViewActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class WebLocationHandlerTest {
	private StubServer server;
	private AppHost host;
	private Activity article;
	private ArticlePage page;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void openArticle() throws Exception {
		// The server is kept so expected texts come from the same data the app is served.
		server = TestSupport.server();
		host = PageDriver.launch();
		article = PageDriver.openFromList(host, 0);
		page = PageDriver.page(article);
		// load replays onPageFinished and waits for setArticleInfo, so the page's item id and its
		// JavaScript arguments are ready for every test.
		PageDriver.load(page);
	}

	@Test
	public void linksOpenTheWebPageScreenOrTheBrowser() throws Exception {
		// Link l1 must show a page holding the first paragraph of linkContents.l1 in the server
		// data.
		PageDriver.callBack(page, "clickOnInternalLink", "{'url':'l1'}");
		String shown = shownPage("大模型新版本技术报告");
		assertTrue(shown.contains(server.data().path("linkContents").path("l1").path("paragraphs").get(0).asText()));
		PageDriver.back(host);
		// An id with no content gives the load-error toast rather than a new screen.
		PageDriver.callBack(page, "clickOnInternalLink", "{'url':'nowhere'}");
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(article.getString(R.string.toast_load_error), ShadowToast.getTextOfLatestToast());

		// The source URL is taken from what the app passed to setArticleInfo, so the link followed
		// is the one the app itself sent.
		String sourceUrl = PageDriver.js(page, "setArticleInfo").path("sourceUrl").asText();
		PageDriver.callBack(page, "clickOnSourceLink", "{'url':'" + sourceUrl + "'}");
		assertTrue(shownPage(article.getString(R.string.source_link)).contains(
				server.find("items", "id", page.getItemId()).path("websiteName").asText()));
		((WebViewActivity) host.top()).clickOnBroswer(null);
		// The browser button's intent must carry the source URL as its data.
		assertEquals(Uri.parse(sourceUrl), shadowOf(host.top()).getNextStartedActivity().getData());
		PageDriver.back(host);

		// No activity yet handles an http VIEW, so the callback only shows no_browser_installed.
		PageDriver.callBack(page, "clickOnExternalLink", "{'url':'http://www.pbc.example/notice'}");
		assertEquals(article.getString(R.string.no_browser_installed), ShadowToast.getTextOfLatestToast());
		// Registering an activity with a default-category VIEW filter for http lets the same
		// callback start an intent carrying the URL.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("http");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(browser, filter);
		PageDriver.callBack(page, "clickOnExternalLink", "{'url':'http://www.pbc.example/notice'}");
		assertEquals(Uri.parse("http://www.pbc.example/notice"), shadowOf(article).getNextStartedActivity().getData());
	}

	@Test
	public void likersRelatedArticleCollectionAndSubscriptionOpenTheirScreens() throws Exception {
		TestSupport.login(article, "lin@example.com", "secret1");
		PageDriver.callBack(page, "clickOnUsersLikeIt", "{}");
		assertTrue(host.settle(500, 10000) instanceof UserListActivity);
		PageDriver.back(host);

		// A related item opens a second ArticleActivity, whose page is loaded separately and must
		// get the item's metadata as its title.
		PageDriver.callBack(page, "clickOnRelatedItem", "{'id':'i1'}");
		Activity related = host.settle(500, 10000);
		assertTrue(related instanceof ArticleActivity && related != article);
		PageDriver.load(PageDriver.page(related));
		assertEquals(server.find("items", "id", "i1").path("metadata").asText(),
				PageDriver.js(PageDriver.page(related), "setArticleInfo").path("title").asText());
		// Coming back must show the original article, whose page opening another article did not
		// destroy.
		assertTrue(PageDriver.back(host) == article);
		assertFalse(page.isDestroyed());
		// An unknown id still opens a screen, and its error view becomes visible.
		PageDriver.callBack(page, "clickOnRelatedItem", "{'id':'gone'}");
		Activity unknown = host.settle(500, 10000);
		TestSupport.idleUntil(() -> unknown.findViewById(R.id.error).getVisibility() == View.VISIBLE, 10000);
		PageDriver.back(host);

		PageDriver.callBack(page, "clickOnCollectionFolder", "{'folderName':'数码好物','screenName':'陈思'}");
		String folder = shownPage("数码好物");
		// The folder screen must list the metadata of each item in the first collection's itemIds.
		for (JsonNode itemId : server.data().path("collections").get(0).path("itemIds")) {
			assertTrue(folder.contains(server.find("items", "id", itemId.asText()).path("metadata").asText()));
		}
		PageDriver.back(host);
		PageDriver.callBack(page, "clickOnSubscriptionPreview", "{'id':'sc1','name':'科技'}");
		assertTrue(shownPage("科技").contains(server.find("items", "categoryId", "sc1").path("metadata").asText()));
	}

	@Test
	public void afterAResetLinksOpenFromTheNewArticleScreen() throws Exception {
		// The handler is built directly, and setActivity tells it which screen to start from.
		WebLocationHandler handler = new WebLocationHandler(article, page);
		handler.setActivity((ArticleActivity) article);
		handler.clickOnInternalLink("l1");
		shownPage("大模型新版本技术报告");
		PageDriver.back(host);
		// After reset, the handler is moved to the related article's screen before the link is
		// opened again.
		handler.reset();
		PageDriver.callBack(page, "clickOnRelatedItem", "{'id':'i1'}");
		Activity related = host.settle(500, 10000);
		handler.setActivity((ArticleActivity) related);
		handler.clickOnInternalLink("l1");
		shownPage("大模型新版本技术报告");
		// The new screen, not the old one, shows the progress while the link loads.
		assertSame(related, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	/** The web page screen now on top, with the title in its bar: the page it loads, as served. */
	private String shownPage(String title) throws Exception {
		// Waits for the screens to settle, then requires the web page screen with the title in its
		// visible text.
		Activity shown = host.settle(500, 10000);
		assertTrue(shown instanceof WebViewActivity);
		assertTrue(host.screenText().contains(title));
		// The WebView runs no page under Robolectric, so the URL it last loaded is fetched
		// directly and read as UTF-8.
		String url = shadowOf((WebView) shown.findViewById(R.id.web_view)).getLastLoadedUrl();
		return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
	}
}
