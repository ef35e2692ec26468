/*
 * Drives MainActivity through AppHost against the StubServer from TestSupport.server(), checking
 * what the main screen does by itself. It covers authenticating when started past the cover and
 * closing on a network error. It also covers the two-press exit that saves read article ids,
 * reopening a channel from a notification, the right-hand discussion menu, and toasts on
 * connectivity broadcasts. Each test starts its own screen. Results are read from the server's
 * request log, Robolectric's toast and dialog shadows, and objects fetched with inject.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.DiscussGroupFragment;
import com.qualeto.android.controller.fragment.ReaderListFragment;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.ProgressingDialog;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The main screen's own jobs: authenticating when the cover was skipped, exit and network changes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private StubServer server;
	private AppHost host = new AppHost();

	/**
	 * Runs once before any test of the class; setUp calls server() again and keeps the returned
	 * server for the test.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		server();
	}

	@Before
	public void setUp() throws Exception {
		server = server();
	}

	@Test
	public void aSkippedCoverAuthenticatesHere() throws Exception {
		// The request log outlives a single start, so only entries added after this count belong
		// to this start.
		int logged = server.requestLog().size();
		startMain(host);
		List<String> requests = server.requestLog().subList(logged, server.requestLog().size());
		// Authentication is the first request, and no update check is made on this path.
		assertEquals("POST first", requests.get(0));
		assertFalse(requests.contains("GET android/update"));
		assertTrue(inject(UserService.class).checkAuthentication());
		// The first dialog shown is the progress dialog, and it must be dismissed once
		// authentication has ended.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressingDialog && !progress.isShowing());
	}

	@Test
	public void aSkippedCoverOfflineClosesTheScreen() throws Exception {
		setOnline(false);
		// The skip-cover start is made by hand so the network is already off when the screen
		// opens; settle then lets it give up and finish, leaving no top screen.
		host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("skipCover", true), -1);
		host.settle(1000, 20000);
		assertNull(host.top());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAuthenticationFailingOfflineClosesItsProgressDialog() throws Exception {
		MainActivity main = startMain(host);
		setOnline(false);
		// A one-element array lets the anonymous callback set a flag that the polling lambda can
		// read.
		final boolean[] finished = {false};
		inject(AuthenticateTask.class).execute(main, new AuthenticateTask.LoadCallback() {
			@Override
			protected void onSuccess() {
			}

			@Override
			protected void onException() {
			}

			@Override
			protected void onFinally() {
				finished[0] = true;
			}
		});
		// Only onFinally is awaited, so the check holds whichever way the offline task ends; the
		// dialog must be closed by then.
		idleUntil(() -> finished[0], 10000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backTwiceLeavesAndSavesTheReadIds() throws Exception {
		MainActivity main = startMain(host);
		// Read the first row's article: the article screen hands back its id with the read flag.
		readerList(main).getChildAt(2).findViewById(R.id.content_layout).performClick();
		Activity article = host.waitFor(ArticleActivity.class, 10000);
		// The result an article screen returns for a read article: its id i4 plus the read flag.
		article.setResult(Activity.RESULT_OK, new Intent().putExtra("itemId", "i4").addFlags(BaseArticleActivity.FLAG_READ_ARTICLE));
		article.finish();
		host.waitFor(MainActivity.class, 10000);

		// The first back only shows the exit prompt; the second back, soon after, finishes the
		// screen and leaves no top screen.
		host.back();
		assertEquals(main.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		host.back();
		host.settle(1000, 10000);
		assertNull(host.top());
		TypeReference<Map<String, LinkedHashSet<String>>> type = new TypeReference<Map<String, LinkedHashSet<String>>>() {
		};
		String file = main.getString(R.string.path_article_read_ids_filename);
		// Read ids are saved per channel as a set under the home channel key. The file is polled
		// because the save is not assumed done when the screen closes; with one article read, the
		// set prints as [i4].
		idleUntil(() -> "[i4]".equals(String.valueOf(inject(FileHelper.class).read(file, type).get("首页"))), 10000);
	}

	@Test
	public void backClosesAnOpenMenuAndASlowSecondBackStays() throws Exception {
		MainActivity main = startMain(host);
		main.showMenu();
		// With the menu open, back only closes it and shows no exit prompt.
		host.back();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertNull("no exit prompt", ShadowToast.getLatestToast());
		host.back();
		// After 2.1 seconds the next back counts as a fresh first press, so it shows a second
		// prompt instead of leaving: two toasts, and the screen stays open.
		Thread.sleep(2100);
		host.back();
		assertFalse(main.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void aNotificationOpensItsChannelOnlyOnce() throws Exception {
		MainActivity main = startMain(host);
		login(main, "lin@example.com", "secret1");
		// What a pushed notification opens (MessageReceiver): the main screen on the notifications channel.
		host.start(new Intent(main, MainActivity.class).putExtra("skipCover", true).putExtra("notificationType", "")
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), -1);
		// The running main screen's menu now shows the notifications channel.
		ChannelListFragment menu = main.getFragment(ChannelListFragment.class);
		assertEquals(ChannelItem.NOTIFICATION, menu.getCurrentChannel());
		menu.clickOnItem(ChannelItem.TODAY_HOT);
		// After the user moves to another channel, the recreated screen does not reopen the
		// notifications channel from the old intent; it settles on the home channel.
		ChannelListFragment newMenu = ((MainActivity) host.recreate()).getFragment(ChannelListFragment.class);
		idleUntil(() -> newMenu.getCurrentChannel() != null, 20000);
		assertEquals(ChannelItem.MAIN, newMenu.getCurrentChannel());
	}

	@Test
	public void theDiscussionMenuOpensOnTheRight() throws Exception {
		MainActivity main = startMain(host);
		// The test waits until the menu has both sides before it uses the discuss button.
		idleUntil(() -> main.getSlidingMenu().getMode() == SlidingMenu.LEFT_RIGHT, 10000);
		View discuss = main.getFragment(ReaderListFragment.class).getView().findViewById(R.id.discuss_menu);
		assertEquals(View.VISIBLE, discuss.getVisibility());
		discuss.performClick();
		assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
		assertTrue(main.getFragment(DiscussGroupFragment.class).isAdded());
	}

	@Test
	public void networkChangesAreAnnounced() throws Exception {
		MainActivity main = startMain(host);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		setOnline(false);
		main.sendBroadcast(change);
		// Going offline gives exactly one network-error toast.
		idleUntil(() -> ShadowToast.shownToastCount() == 1, 5000);
		assertEquals(main.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// A second offline broadcast adds no toast; the count only reaches 2 with the reconnect
		// message below.
		main.sendBroadcast(change);
		setOnline(true);
		main.sendBroadcast(change);
		idleUntil(() -> ShadowToast.shownToastCount() == 2, 5000);
		assertEquals(main.getString(R.string.network_reconnected), ShadowToast.getTextOfLatestToast());

		// Two backs leave the screen, and after that no receiver for the connectivity action may
		// remain registered.
		host.back();
		host.back();
		host.settle(1000, 10000);
		assertTrue("unregistered on exit", shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).isEmpty());
	}
}
