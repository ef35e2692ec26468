package com.qualeto.android;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.model.domain.ChannelItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.robolectric.shadows.ShadowDialog;

/** Finding and clicking what the updates, notifications and messages screens show. */
public final class UpdatesScreens {
	private UpdatesScreens() {
	}

	/** Clicks the channel's row in the channel list, as a user does. */
	public static void openChannel(AppHost host, MainActivity main, ChannelItem channel) throws Exception {
		ChannelListFragment channels = main.getFragment(ChannelListFragment.class);
		ChannelListAdapter adapter = channels.getChannelListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (channel.equals(adapter.getItem(i))) {
				clickRow(channels.getListView(), i);
				host.settle(500, 10000);
				return;
			}
		}
		throw new AssertionError("no channel " + channel);
	}

	public static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** The row views' texts, " | " after each; a list's row is built anew by its adapter. */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(" | ");
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The first row whose texts contain the text, or -1. */
	public static int rowWith(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(row(list, i)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The first visible view under root showing exactly the text. */
	public static View byText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = byText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Picks the entry of the popup menu (a dialog) that shows the text. */
	public static void pickMenu(String entry) {
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView list = (ListView) menu.findViewById(R.id.menu_list);
		clickRow(list, rowWith(list, entry));
	}

	/** What another seeded user does on another device: logs in and posts to the stand-in. */
	public static String postAs(String email, String password, String path, String... params) throws Exception {
		HttpURLConnection login = post("login", null, "email=" + email + "&password=" + password);
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		InputStream in = post(path, cookie, body.toString()).getInputStream();
		return new String(in.readAllBytes(), "UTF-8");
	}

	private static HttpURLConnection post(String path, String cookie, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("server.url") + "app/mobile/" + path).openConnection();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes("UTF-8"));
		return connection;
	}
}
