/*
 * Helpers that let tests drive the main screen's channels, notifications and messages. launch
 * starts the main screen through TestSupport and can log a seeded user in, openChannel and
 * openChats find and click rows, and text, row and rowWith read what a row shows. Rows are built
 * fresh from the adapter with getView instead of being taken from the laid-out list, so rows off
 * screen can be read and clicked too. postAs acts as a second user by logging in over plain HTTP
 * at server.url and posting with the session cookie it gets back.
 */
package com.qualeto.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.NotificationTabFragment;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.view.XListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Opening, reading and clicking the updates, notifications and messages screens. */
public final class UpdatesScreens {
	private UpdatesScreens() {
	}

	/** The main screen (the cover skipped), lin logged in when login is true. */
	public static MainActivity launch(AppHost host, boolean login) throws Exception {
		MainActivity main = TestSupport.startMain(host);
		if (login) {
			TestSupport.login(main, "lin@example.com", "secret1");
		}
		return main;
	}

	public static void openChannel(AppHost host, MainActivity main, ChannelItem channel) throws Exception {
		ListView channels = main.getFragment(ChannelListFragment.class).getListView();
		int position = 0;
		// The channel must be somewhere in the adapter, because the loop has no bound of its own.
		while (!channel.equals(channels.getAdapter().getItem(position))) {
			position++;
		}
		clickRow(channels, position);
		host.settle(500, 10000);
	}

	/** The notifications channel's private-message tab, loaded. */
	public static XListView openChats(AppHost host, MainActivity main) throws Exception {
		openChannel(host, main, ChannelItem.NOTIFICATION);
		NotificationTabFragment tab = main.getFragment(NotificationTabFragment.class);
		// Clicking the tab swaps the tab's current fragment, so the chat list is looked up only
		// after the host has settled.
		tab.getView().findViewById(R.id.private_msg_tab).performClick();
		host.settle(500, 10000);
		XListView chats = (XListView) tab.getCurrentFragment().getView().findViewById(R.id.chat_info_list);
		loaded(chats);
		return chats;
	}

	/** Waits until the list has rows and no refresh or load-more runs. */
	public static void loaded(XListView list) throws Exception {
		// isLoadingMore is checked as well, so a page that is still being appended cannot change
		// the rows while the caller reads them.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 2 && !list.isRefreshing() && !list.isLoadingMore(), 20000);
	}

	public static void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	public static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row on each call, detached from the
		// list and showing the adapter's data at that moment.
		return list.getAdapter().getView(position, null, list);
	}

	/** The visible texts under the view, " | " after each. */
	public static String text(View view) {
		String out = "";
		// A view that is not VISIBLE hides its whole subtree. A visible TextView "a" next to a
		// GONE child holding "b" gives "a | ".
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out += ((TextView) view).getText() + " | ";
			}
			// The instanceof test is in the loop condition, so a plain view runs no iterations.
			// Children are read depth first in index order.
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				out += text(((ViewGroup) view).getChildAt(i));
			}
		}
		return out;
	}

	/** The first row showing the text, or -1. */
	public static int rowWith(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(row(list, i)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	public static String itemId(Activity article) {
		return ((ArticleInfo) article.getIntent().getParcelableExtra("articleInfo")).getItemId();
	}

	/** What another seeded user does on another device: logs in and posts to the stand-in. */
	public static void postAs(String email, String password, String path, String... params) throws Exception {
		String cookie = post("login", null, "email=" + email + "&password=" + password).getHeaderField("Set-Cookie");
		String body = "";
		// params alternate name and value: ("text", "hi there") gives "&text=hi+there". Only
		// values are URL-encoded, and an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			body += "&" + params[i] + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
		}
		// split(";")[0] keeps only name=value from Set-Cookie. substring(1) drops the leading "&",
		// so at least one pair is needed. Reading the response is what sends the post.
		post(path, cookie.split(";")[0], body.substring(1)).getInputStream().close();
	}

	private static HttpURLConnection post(String path, String cookie, String body) throws Exception {
		// The path goes straight after server.url, so that address must end in a slash.
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("server.url") + "app/mobile/" + path).openConnection();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes("UTF-8"));
		return connection;
	}
}
