package com.qualeto.android.view;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays article.html's part, as a WebView runs no JavaScript under Robolectric: keeps the
 * javascript: calls made to the page (with @Config(shadows = PageDriver.class)) and sends its
 * callbacks.
 */
@Implements(WebView.class)
public class PageDriver extends ShadowWebView {
	/**
	 * Every url passed to loadUrl, in call order. js() reads from the newest.
	 */
	private final List<String> urls = new ArrayList<String>();
	/**
	 * This is 0 until setContentHeight sets it.
	 */
	private int contentHeight;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		// The super call keeps ShadowWebView's last loaded url, which tests read with
		// getLastLoadedUrl.
		super.loadUrl(url);
		urls.add(url);
	}

	@Implementation
	protected int getContentHeight() {
		return contentHeight;
	}

	/** The page's content has this height, in CSS pixels. */
	public static void setContentHeight(ArticlePage page, int height) {
		Shadow.<PageDriver>extract(page.getWebView()).contentHeight = height;
	}

	/** Starts the app and waits for the main screen's article list. */
	public static AppHost launch() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		// This is a 30 s wall-clock limit. If no list row appears, the loop ends and the host is
		// returned without failing.
		long end = System.currentTimeMillis() + 30000;
		List<View> items = new ArrayList<View>();
		while (items.isEmpty() && System.currentTimeMillis() < end) {
			host.settle(200, 2000);
			find(host.top().getWindow().getDecorView(), R.id.content_layout, items);
		}
		// The first main screen, which gave way to the cover, goes too.
		host.settle(300, 5000);
		return host;
	}

	/** Taps the index-th article of the main screen's list and returns the article screen. */
	public static Activity openFromList(AppHost host, int index) throws Exception {
		List<View> items = new ArrayList<View>();
		find(host.top().getWindow().getDecorView(), R.id.content_layout, items);
		items.get(index).performClick();
		return host.settle(500, 10000);
	}

	public static void find(View view, int id, List<View> out) {
		if (view.getId() == id) {
			out.add(view);
		}
		// Pre-order walk, so matches come in tree order and index 0 is the first row found.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			find(((ViewGroup) view).getChildAt(i), id, out);
		}
	}

	public static ArticlePage page(Activity activity) {
		return (ArticlePage) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
	}

	/** article.html has loaded: waits until the page got its content, then reports it shown. */
	public static JsonNode load(final ArticlePage page) throws Exception {
		Shadow.<ShadowWebView>extract(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), "");
		// setArticleInfo is sent before the page reports setContentFinish. The returned setContent
		// argument is null if it was never sent.
		TestSupport.idleUntil(() -> js(page, "setArticleInfo") != null, 10000);
		callBack(page, "setContentFinish", "{}");
		return js(page, "setContent");
	}

	/** The argument of the latest call of the page's function, or null. */
	public static JsonNode js(ArticlePage page, String function) throws Exception {
		List<String> urls = Shadow.<PageDriver>extract(page.getWebView()).urls;
		String prefix = "javascript:" + function + "(";
		for (int i = urls.size() - 1; i >= 0; i--) {
			if (urls.get(i).startsWith(prefix)) {
				// The prefix and the final ')' are cut off. For "javascript:f('a','b')" the param
				// is 'a','b', read as ["a","b"]. A param not starting with ' is read as JSON
				// unchanged. Every ' becomes ", including any inside strings.
				String param = urls.get(i).substring(prefix.length(), urls.get(i).length() - 1);
				return new ObjectMapper().readTree(param.startsWith("'") ? "[" + param.replace('\'', '"') + "]" : param);
			}
		}
		return null;
	}

	/** The page calls back through qualeto://hybrid?info=; args is JSON written with ' for ". */
	public static void callBack(ArticlePage page, String action, String args) throws Exception {
		// For action "clickOnInternalLink" and args "{'url':'l1'}", this gives
		// {"action":"clickOnInternalLink","args":{"url":"l1"}}, URL-encoded below.
		String info = "{\"action\":\"" + action + "\",\"args\":" + args.replace('\'', '"') + "}";
		WebView webView = page.getWebView();
		// The client must claim the url; true means the WebView does not load it.
		assertTrue(Shadow.<ShadowWebView>extract(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"qualeto://hybrid?info=" + URLEncoder.encode(info, "UTF-8")));
		TestSupport.idleUntil(() -> true, 0);
	}

	/** Presses back and follows the screens. */
	public static Activity back(AppHost host) throws Exception {
		host.back();
		return host.settle(300, 5000);
	}
}
