package com.qualeto.android.controller.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.util.Utils;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.codehaus.jackson.JsonNode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import roboguice.util.SafeAsyncTask;

import stub.StubServer;

/** What the comment tests do as a user on the comment screens, and the stand-in's comments. */
public final class CommentScreens {
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private CommentScreens() {
	}

	/** The comment screen, with the intent the article screen builds. */
	public static CommentFragmentActivity open(AppHost host, String itemId, long numUsers, long numWeibo)
			throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("itemId", itemId);
		bundle.putLong("numUsersCommentIt", numUsers);
		bundle.putLong("numWeiboCommentIt", numWeibo);
		host.start(Utils.createIntent(RuntimeEnvironment.getApplication(), R.string.uri_comment_fragment_component,
				bundle), -1);
		// The cast throws ClassCastException if, once settled, some other screen is on top.
		return (CommentFragmentActivity) await(host);
	}

	/** Logs a seeded user in from the screen and waits until the login task has fully ended. */
	public static void signIn(AppHost host, Activity screen, String name, String password) throws Exception {
		TestSupport.login(screen, name + "@example.com", password);
		await(host);
	}

	/** Taps tab 0 (Weibo) or 1 (site). */
	public static CommentListFragment showTab(Activity screen, int page) {
		((ViewGroup) ((ViewGroup) screen.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(page).performClick();
		// Returns the fragment of the tapped page, looked up by tag.
		return tab(screen, page);
	}

	public static CommentListFragment tab(Activity screen, int page) {
		// The tag has the form FragmentPagerAdapter gives its pages. The result is null while no
		// fragment carries it.
		return (CommentListFragment) ((CommentFragmentActivity) screen).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
	}

	public static View row(CommentListFragment tab, int position) {
		// Passing a null convertView binds a fresh row each call, so it shows the adapter's
		// current data.
		return tab.getCommentListAdapter().getView(position, null, tab.getListView());
	}

	public static String content(CommentListFragment tab, int position) {
		return ((TextView) row(tab, position).findViewById(R.id.comment_content)).getText().toString();
	}

	/** The texts under a view, each followed by "|". */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// Empty texts add nothing. A group holding "a" and an empty TextView gives "a|".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('|');
		}
		// Goes depth first, so a parent's own text comes before its children's.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	public static String menuItems() {
		// With null no item's text can equal the label, so every item is listed.
		return pick(null);
	}

	/** Taps the item of the bottom menu that reads label; with null, lists the items. */
	public static String pick(String label) {
		// The latest dialog must be the bottom menu. Otherwise findViewById gives null and this
		// throws.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (((TextView) item).getText().toString().equals(label)) {
				// The position also serves as the row id.
				list.performItemClick(item, i, i);
				return label;
			}
			items.append(((TextView) item).getText()).append('|');
		}
		// Reaching here with a label means no item matched. The message lists the texts seen.
		if (label != null) {
			throw new AssertionError("no " + label + " in " + items);
		}
		return items.toString();
	}

	/** Goes on past the first-action prompt when it shows. */
	public static void goOn(AppHost host) throws Exception {
		await(host);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the prompt has button_stub_1. Any other dialog is left as it is.
		if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.button_stub_1) != null) {
			dialog.findViewById(R.id.button_stub_1).performClick();
			await(host);
		}
	}

	/**
	 * Waits until the app's background tasks are done and the screens have settled; returns the
	 * top one. A task that an earlier test left running never ends: once the queue is empty and no
	 * task has finished for 3 s, it is no longer waited for.
	 */
	public static Activity await(AppHost host) throws Exception {
		// Reads the private static executor that SafeAsyncTask runs its tasks on. A rename of that
		// field fails here with NoSuchFieldException.
		Field field = SafeAsyncTask.class.getDeclaredField("DEFAULT_EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) field.get(null);
		Activity top;
		int rounds = 0;
		do {
			long done = -1;
			long since = System.currentTimeMillis();
			while (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
				// Any newly completed task restarts the 3 s clock. Only a stall with an empty
				// queue ends the wait early.
				if (tasks.getCompletedTaskCount() != done) {
					done = tasks.getCompletedTaskCount();
					since = System.currentTimeMillis();
				} else if (tasks.getQueue().isEmpty() && System.currentTimeMillis() - since > 3000) {
					break;
				}
				// Runs what the tasks posted to the main thread. That work may queue further
				// tasks.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			top = host.settle(300, 10000);
		} while (!tasks.getQueue().isEmpty() && ++rounds < 10);
		return top;
	}

	public static JsonNode comment(StubServer server, String id) {
		for (JsonNode c : server.data().get("comments")) {
			if (id.equals(c.path("id").asText())) {
				return c;
			}
		}
		// Returns null when no stored comment has that id.
		return null;
	}

	/** The newest comment, as "content|repliedCommentId". */
	public static String last(StubServer server) {
		JsonNode all = server.data().get("comments");
		// The newest comment is the last array element. The array must hold at least one.
		JsonNode c = all.get(all.size() - 1);
		// getTextValue gives null for a JSON null, so a comment that answers none reads
		// "content|null".
		return c.get("content").asText() + "|" + c.get("repliedCommentId").getTextValue();
	}
}
