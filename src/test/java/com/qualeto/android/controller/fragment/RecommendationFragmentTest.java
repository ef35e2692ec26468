/*
 * Two tests set the server's feature switches and launch the main screen. The first keeps the
 * defaults, follows the recommendation prompt into its channel, then relaunches to see the prompt
 * stay away. The second turns three switches off and checks the channel count, the prompt stub,
 * the ad tab, the discussion menu and the sliding menu mode.
 */
package com.qualeto.android.controller.fragment;

import static com.qualeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The feature switches: the recommendation channel and its prompt; with all off, no channel, ad tab or discussion menu. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationFragmentTest {
	/**
	 * Re-fetched before each test so that switch edits reach that test's launch.
	 */
	private StubServer server;
	private AppHost host = new AppHost();

	@BeforeClass
	public static void startServer() throws Exception {
		server();
	}

	@Before
	public void setUp() throws Exception {
		server = server();
	}

	@Test
	public void thePromptOpensTheRecommendationChannelOnce() throws Exception {
		MainActivity main = startMain(host);
		ChannelListFragment menu = main.getFragment(ChannelListFragment.class);
		// Nine channels appear once the recommendation channel is on; the second test expects
		// eight with it off.
		idleUntil(() -> menu.getChannelListAdapter().getCount() == 9, 10000);
		assertEquals(ChannelItem.RECOMMENDATION, menu.getChannelListAdapter().getItem(4));
		View prompt = main.getFragment(ReaderListFragment.class).getView().findViewById(R.id.recommendation_prompt);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		prompt.performClick();
		// The click first opens the sliding menu. One idle second on the main looper must close it
		// again with the recommendation fragment shown.
		assertTrue("the menu shows the new channel first", main.getSlidingMenu().isMenuShowing());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		RecommendationFragment recommendation = main.getFragment(RecommendationFragment.class);
		assertTrue(recommendation.isVisible() && main.getFragment(ReaderListFragment.class).isHidden());
		WebView page = (WebView) recommendation.getView().findViewById(R.id.web_view);
		// The recommendation page is loaded from the server's base URL plus a fixed path and
		// query.
		assertEquals(server.url() + "app/mobile/promoting/apps/page?type=android&id=app-ewvREMV", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.GONE, prompt.getVisibility());

		// The next start asks no more.
		MainActivity next = startMain(new AppHost());
		ChannelListFragment nextMenu = next.getFragment(ChannelListFragment.class);
		idleUntil(() -> nextMenu.getChannelListAdapter().getCount() == 9, 10000);
		// On a second launch the prompt is still an uninflated ViewStub, so it was never shown.
		assertTrue(next.getFragment(ReaderListFragment.class).getView().findViewById(R.id.recommendation_prompt) instanceof ViewStub);
	}

	@Test
	public void switchesOffLeaveOutTheChannelTheAdTabAndTheDiscussionMenu() throws Exception {
		// Gets or creates the featureSwitches object in the server data.
		ObjectNode switches = server.data().with("featureSwitches");
		for (String name : new String[] {"showPromotion", "discussGroupEnabled", "taobaoAdEnabled"}) {
			switches.put(name, false);
		}
		MainActivity main = startMain(host);
		PreferencesHelper prefs = inject(PreferencesHelper.class);
		// Waits for the stored ad switch to read false. The default of true means the wait only
		// ends once false has been written.
		idleUntil(() -> !prefs.get(Boolean.class, R.id.taobao_ad_enabled, true), 10000);
		assertEquals(8, main.getFragment(ChannelListFragment.class).getChannelListAdapter().getCount());
		View reader = main.getFragment(ReaderListFragment.class).getView();
		assertTrue(reader.findViewById(R.id.recommendation_prompt) instanceof ViewStub);
		// With the switches off, no "精选" tab text is on screen, the discussion menu is gone and
		// the sliding menu opens on the left only.
		assertFalse(host.screenText().contains("精选"));
		assertEquals(View.GONE, reader.findViewById(R.id.discuss_menu).getVisibility());
		assertEquals(SlidingMenu.LEFT, main.getSlidingMenu().getMode());
	}
}
