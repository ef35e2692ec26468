package com.qualeto.android.controller.fragment;

import static com.qualeto.android.UpdatesScreens.openChannel;
import static com.qualeto.android.UpdatesScreens.pickMenu;
import static com.qualeto.android.UpdatesScreens.postAs;
import static com.qualeto.android.UpdatesScreens.row;
import static com.qualeto.android.UpdatesScreens.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileItem;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTabFragmentTest {
	private StubServer server;
	private AppHost host;
	private MainActivity main;
	private NotificationTabFragment tab;
	private XListView list;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		host = new AppHost();
		host.launch();
		main = (MainActivity) host.settle(2500, 30000);
	}

	private void openTab() throws Exception {
		TestSupport.login(main, "lin@example.com", "secret1");
		openChannel(host, main, ChannelItem.NOTIFICATION);
		tab = main.getFragment(NotificationTabFragment.class);
		list = (XListView) tab.getView().findViewById(R.id.notification_list);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 2 && !list.isRefreshing(), 20000);
	}

	@Test
	public void aReplyToMyCommentShowsInItsArticlesAggregateWhoseTitleOpensTheArticle() throws Exception {
		postAs("zhou@example.com", "secret2", "comment/add", "id", "i1", "c", "同意楼上", "rcid", "c1");
		((MainApplication) main.getApplication()).getUnreadNotificationCount().setNotificationCount(1);
		openTab();
		assertEquals(0, ((MainApplication) main.getApplication()).getUnreadNotificationCount().getNotificationCount());
		View title = row(list, rowWith(list, "周明 : 同意楼上")).findViewById(R.id.title);
		assertEquals("i1", ((MobileItem) title.getTag()).getId());
		title.performClick();
		Activity article = host.settle(800, 10000);
		assertTrue(article instanceof ArticleActivity);
		assertEquals("i1", ((ArticleInfo) article.getIntent().getParcelableExtra("articleInfo")).getItemId());
		host.back();
		host.settle(800, 10000);

		tab.getView().findViewById(R.id.private_msg_tab).performClick();
		host.settle(500, 10000);
		PrivateMsgFragment messages = (PrivateMsgFragment) tab.getCurrentFragment();
		assertFalse(messages.isHidden());
		assertEquals(View.GONE, tab.getView().findViewById(R.id.notification_layout).getVisibility());
		tab.getView().findViewById(R.id.notification_tab).performClick();
		host.settle(500, 10000);
		assertTrue(messages.isHidden());
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.notification_layout).getVisibility());
	}

	@Test
	public void myCommentDeletedFromItsMenuLeavesTheAggregates() throws Exception {
		openTab();
		int position = rowWith(list, "林小雨 : 观望中。");
		row(list, position).findViewById(R.id.comment_content).performClick();
		pickMenu("删除评论");
		host.settle(800, 10000);
		assertEquals(-1, rowWith(list, "观望中。"));
		for (JsonNode comment : server.array("comments")) {
			assertFalse("观望中。".equals(comment.path("content").asText()));
		}
	}

	@Test
	public void withoutLoginTheChannelOpensTheLoginScreen() throws Exception {
		openChannel(host, main, ChannelItem.NOTIFICATION);
		assertTrue(host.top() instanceof LoginActivity);
		assertNull(main.getFragment(NotificationTabFragment.class).getView());
	}
}
