package com.qualeto.android.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.TestSupport;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.service.UnreadNotificationService;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * The main screen's right-hand menu: its unread counts as the unread service finds them, and what
 * it shows before a login.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscussGroupFragmentTest {
	private StubServer server;
	private AppHost host;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		host = new AppHost();
	}

	@Test
	public void menuCountsFollowTheUnreadService() throws Exception {
		TestSupport.login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "lin@example.com", "secret1");
		Activity main = openMenu();
		assertEquals("3", text(main, R.id.my_replies_unread_count));
		assertEquals(View.GONE, main.findViewById(R.id.group_notice).getVisibility());

		// Three more comments in a thread lin replied to.
		((ObjectNode) server.find("threads", "id", "t7").path("unread")).put("lin", 4);
		Robolectric.buildService(UnreadNotificationService.class).create().startCommand(0, 1);
		host.settle(1000, 10000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.group_notice).getVisibility());
		assertEquals("6", text(main, R.id.my_replies_unread_count));
		assertEquals("5", text(main, R.id.my_threads_unread_count));
	}

	@Test
	public void loggedOutMenuAsksForALogin() throws Exception {
		Activity main = openMenu();
		assertEquals("登录后查看你的话题和小组", text(main, R.id.discuss_login_hint));
		assertEquals("", text(main, R.id.my_threads_unread_count));
		main.findViewById(R.id.my_discuss_threads).performClick();
		host.settle(1000, 10000);
		assertTrue(host.top() instanceof LoginActivity);
	}

	/**
	 * Starts the app (the cover stays 2 s), which turns discussion on from the server's settings,
	 * and opens the menu.
	 */
	private Activity openMenu() throws Exception {
		host.launch();
		host.settle(3000, 30000);
		host.top().findViewById(R.id.discuss_menu).performClick();
		host.settle(1000, 10000);
		return host.top();
	}

	private static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}
}
