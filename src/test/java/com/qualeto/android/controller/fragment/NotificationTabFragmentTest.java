/*
 * Drives the notifications channel of the main screen. It covers the aggregate list in
 * NotificationTabFragment, its switch to the private-message tab, comment deletion from a row,
 * view reuse in BaseNotificationAggregateAdapter, and the history screen NotificationMoreActivity.
 * Each test first puts data on the stub server, with postAs posting as another user. openTab then
 * launches the app, opens the channel and waits for the list. Rows are found by their text with
 * rowWith, and their spans or views must open UserActivity or ArticleActivity with the right
 * extras.
 */
package com.qualeto.android.controller.fragment;

import static com.qualeto.android.TestSupport.*;
import static com.qualeto.android.UpdatesScreens.*;
import static com.qualeto.android.controller.activity.CommentScreens.pick;
import static org.junit.Assert.*;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.NotificationMoreActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.adapter.BaseNotificationAggregateAdapter;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileArticleNotification;
import com.qualeto.model.domain.mobile.MobileNotification;
import com.qualeto.model.domain.mobile.MobileNotificationAggregate;
import com.qualeto.model.service.JacksonMapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTabFragmentTest {
	private AppHost host = new AppHost();
	private MainActivity main;
	private NotificationTabFragment tab;
	private XListView list;

	@BeforeClass
	public static void startServer() throws Exception {
		server();
	}

	private void openTab() throws Exception {
		main = launch(host, true);
		openChannel(host, main, ChannelItem.NOTIFICATION);
		tab = main.getFragment(NotificationTabFragment.class);
		list = (XListView) tab.getView().findViewById(R.id.notification_list);
		loaded(list);
	}

	/**
	 * Clicks a tab, lets the screen settle and returns the notification layout so its visibility
	 * can be checked.
	 */
	private View show(int tabId) throws Exception {
		tab.getView().findViewById(tabId).performClick();
		host.settle(500, 10000);
		return tab.getView().findViewById(R.id.notification_layout);
	}

	@Test
	public void aReplyToMyCommentIsAggregatedUnderItsArticleWhoseTitleOpensIt() throws Exception {
		server();
		// Another user replies to comment c1 on article i1 before the tab opens.
		postAs("zhou@example.com", "secret2", "comment/add", "id", "i1", "c", "同意楼上", "rcid", "c1");
		openTab();
		View aggregate = row(list, rowWith(list, "周明 : 同意楼上"));
		ViewGroup updates = (ViewGroup) aggregate.findViewById(R.id.updates);
		TextView reply = null;
		// The last child whose text matches is kept; reply stays null if none matches.
		for (int i = 0; i < updates.getChildCount(); i++) {
			TextView content = (TextView) updates.getChildAt(i).findViewById(R.id.comment_content);
			reply = content.getText().toString().equals("周明 : 同意楼上") ? content : reply;
		}
		// The names are clickable.
		((Spanned) reply.getText()).getSpans(0, 2, ClickableSpan.class)[0].onClick(reply);
		// The first span, over the first two characters, opens that user's page.
		assertEquals("周明", host.waitFor(UserActivity.class, 10000).getIntent().getStringExtra("screenName"));
		host.back();
		// The aggregate's title opens its article.
		aggregate.findViewById(R.id.title).performClick();
		assertEquals("i1", itemId(host.waitFor(ArticleActivity.class, 10000)));
		host.back();
		host.waitFor(MainActivity.class, 10000);

		// The private-message tab hides the notification layout and shows its own fragment; the
		// notification tab reverses both.
		assertEquals(View.GONE, show(R.id.private_msg_tab).getVisibility());
		assertFalse(tab.getCurrentFragment().isHidden());
		assertEquals(View.VISIBLE, show(R.id.notification_tab).getVisibility());
		assertTrue(tab.getCurrentFragment().isHidden());
	}

	@Test
	public void myCommentDeletedFromItsMenuLeavesTheAggregates() throws Exception {
		StubServer server = server();
		openTab();
		row(list, rowWith(list, "林小雨 : 观望中。")).findViewById(R.id.comment_content).performClick();
		pick("删除评论");
		// Polls until no row holds the comment's text, then checks that the server dropped it too.
		idleUntil(() -> rowWith(list, "观望中。") == -1, 20000);
		assertFalse(server.array("comments").toString().contains("观望中。"));
	}

	@Test
	public void aFollowRowReusedForAnotherKindOfAggregateKeepsNoNames() throws Exception {
		server();
		openTab();
		View followRow = row(list, rowWith(list, "关注了我"));
		// The list's adapter wraps the aggregate adapter. Inserting at 0 and asking for view 0
		// with the follow row as its convertView forces the reuse.
		BaseNotificationAggregateAdapter adapter = (BaseNotificationAggregateAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		adapter.getNotificationAggregates().add(0, new JacksonMapper(false).fromJson(
				"{\"type\":\"aggregate\",\"notifications\":[{\"@type\":\"article\",\"type\":\"AT\"}]}", MobileNotificationAggregate.class));
		View reused = adapter.getView(0, followRow, list);
		// The reused row's name container is empty, so no follower names carry over.
		assertEquals("", ((TextView) reused.findViewById(R.id.notifiaction_aggregate_container)).getText().toString());
	}

	/** The screen opened, which is left again. */
	private Activity opened(Class<? extends Activity> type) throws Exception {
		Activity opened = host.waitFor(type, 10000);
		host.back();
		host.waitFor(NotificationMoreActivity.class, 10000);
		return opened;
	}

	@Test
	public void historyRowsOfEveryKindOpenTheUserAndTheArticle() throws Exception {
		server();
		// An @mention posted by another user supplies the AT row.
		postAs("zhou@example.com", "secret2", "comment/add", "id", "i2", "c", "@林小雨 你怎么看？");
		openTab();
		tab.getView().findViewById(R.id.notification_history).performClick();
		ListView history = (ListView) host.waitFor(NotificationMoreActivity.class, 10000).findViewById(R.id.notification_list);
		idleUntil(() -> history.getAdapter().getCount() > 0, 20000);

		// Each pair holds a type name and the text that follows the user's name in that kind of
		// row.
		String[][] kinds = {{"AT", " @了我 "}, {"COMMENT", " 评论了 "}, {"COMMENT_LIKE", " 喜欢了我对 "}, {"ITEM_LIKE", " 喜欢了 "}, {"FOLLOW", " 关注了我"}};
		for (String[] kind : kinds) {
			int position = rowWith(history, kind[1]);
			MobileNotification notification = (MobileNotification) history.getAdapter().getItem(position);
			assertEquals(kind[0], notification.getType().name());
			String user = notification.getEventUser().getScreenName();
			TextView description = (TextView) row(history, position).findViewById(R.id.description);
			Spanned text = (Spanned) description.getText();
			// For example, a FOLLOW row's text begins with the screen name followed by " 关注了我".
			assertEquals(user + kind[1], text.toString().substring(0, user.length() + kind[1].length()));
			ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
			// FOLLOW rows have one span for the user; every other kind also links its article.
			assertEquals(kind[0].equals("FOLLOW") ? 1 : 2, spans.length);
			spans[0].onClick(description);
			assertEquals(user, opened(UserActivity.class).getIntent().getStringExtra("screenName"));
			if (spans.length == 2) {
				spans[1].onClick(description);
				assertEquals(((MobileArticleNotification) notification).getItem().getId(), itemId(opened(ArticleActivity.class)));
			}
			// The avatar opens the same user page.
			row(history, position).findViewById(R.id.avatar).performClick();
			assertEquals(user, opened(UserActivity.class).getIntent().getStringExtra("screenName"));
		}
	}
}
