package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;

import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/**
 * What the comment tests do as a user: open the comment screen, read its rows, pick from the
 * comment menu, answer the first-action prompt, and look at the stand-in's comments.
 */
public final class CommentScreens {
	private CommentScreens() {
	}

	/** The comment screen with the intent the article screen builds for it. */
	public static CommentFragmentActivity open(AppHost host, String itemId, long numUsers, long numWeibo)
			throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("itemId", itemId);
		bundle.putLong("numUsersCommentIt", numUsers);
		bundle.putLong("numWeiboCommentIt", numWeibo);
		host.start(Utils.createIntent(RuntimeEnvironment.getApplication(), R.string.uri_comment_fragment_component,
				bundle), -1);
		return (CommentFragmentActivity) await(host);
	}

	/** Taps a tab of the comment screen: 0 Weibo, 1 site. */
	public static CommentListFragment showTab(Activity screen, int page) {
		((ViewGroup) ((ViewGroup) screen.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(page).performClick();
		return tab(screen, page);
	}

	/** The page of a tab: 0 Weibo, 1 site. */
	public static CommentListFragment tab(Activity screen, int page) {
		return (CommentListFragment) ((CommentFragmentActivity) screen).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
	}

	/** A freshly bound row of a comment list. */
	public static View row(CommentListFragment tab, int position) {
		return tab.getCommentListAdapter().getView(position, null, tab.getListView());
	}

	public static String content(CommentListFragment tab, int position) {
		return ((TextView) row(tab, position).findViewById(R.id.comment_content)).getText().toString();
	}

	/** The texts under a view, joined by "|". */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('|');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** The first view under root that shows the text. */
	public static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The items of the open bottom menu, joined by "|". */
	public static String menuItems() {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append('|');
		}
		return out.toString();
	}

	/** Taps the item of the open bottom menu that reads label. */
	public static void pick(String label) {
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		ListView list = (ListView) menu.findViewById(R.id.menu_list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, list);
			if (label.equals(((TextView) item).getText().toString())) {
				list.performItemClick(item, i, i);
				return;
			}
		}
		throw new AssertionError("no " + label + " in " + menuItems());
	}

	/** Goes on past the first-action prompt when it shows. */
	public static void goOn(AppHost host) throws Exception {
		await(host);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.button_stub_1) != null) {
			dialog.findViewById(R.id.button_stub_1).performClick();
			await(host);
		}
	}

	/** Waits until no progress dialog shows and the screens have settled. */
	public static Activity await(AppHost host) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog instanceof ProgressingDialog && dialog.isShowing()) {
						return false;
					}
				}
				return true;
			}
		}, 10000);
		return host.settle(300, 10000);
	}

	/** The stand-in's comment of that id, or null. */
	public static JsonNode comment(StubServer server, String id) {
		for (JsonNode c : server.data().get("comments")) {
			if (id.equals(c.path("id").asText())) {
				return c;
			}
		}
		return null;
	}

	/** The newest stand-in comment. */
	public static JsonNode last(StubServer server) {
		JsonNode all = server.data().get("comments");
		return all.get(all.size() - 1);
	}
}
