package com.qualeto.android.controller.fragment;

import static com.qualeto.android.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.CoverActivity;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.service.UnreadNotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The channel menu: fixed and site channels, their cache, badges and switching channel. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListFragmentTest {
	private static final String CACHED = "[首页, 今日热门, 动态, 提醒, null, 科技, 财经, 体育]";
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
	public void theMenuListsTheFixedAndTheSiteChannelsAndCachesThem() throws Exception {
		MainActivity main = startMain(host);
		ChannelListFragment menu = menu(main, 9);
		assertEquals("[首页, 今日热门, 动态, 提醒, 精彩推荐, null, 科技, 财经, 体育]", names(menu.getChannelListAdapter()));
		assertEquals("科技", ((TextView) menu.getListView().getChildAt(6).findViewById(R.id.name)).getText().toString());
		assertEquals(ChannelItem.MAIN, menu.getCurrentChannel());
		List<ChannelItem> cached = inject(FileHelper.class).read(main.getString(R.string.path_reader_channels_filename),
				new TypeReference<ArrayList<ChannelItem>>() {
				});
		assertEquals("[科技, 财经, 体育]", names(cached));
		assertEquals(menu.getChannelListAdapter().getItem(6), cached.get(0));
	}

	@Test
	public void anOfflineStartFallsBackToTheCachedChannelsAndSwitches() throws Exception {
		startMain(host);
		server.array("siteCategories").addObject().put("id", "sc4");
		server.find("siteCategories", "id", "sc4").put("name", "汽车");
		setOnline(false);
		host = new AppHost();
		host.launch();
		host.waitFor(CoverActivity.class, 10000);
		MainActivity main = host.waitFor(MainActivity.class, 30000);
		assertEquals(CACHED, names(menu(main, 8).getChannelListAdapter()));
		// The feature switches keep their last saved values.
		assertTrue(main.isDicussGroupEnabled());
		assertTrue(host.screenText().contains("精选"));
	}

	@Test
	public void aLostSessionAsksToLogInAgainAndKeepsTheCachedChannels() throws Exception {
		startMain(host);
		server.reset();
		host = new AppHost();
		MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("skipCover", true), -1);
		host.waitFor(LoginActivity.class, 20000);
		assertEquals(main.getString(R.string.toast_relogin_require), ShadowToast.getTextOfLatestToast());
		assertEquals(CACHED, names(menu(main, 8).getChannelListAdapter()));
	}

	@Test
	public void pickingAChannelSwapsTheContent() throws Exception {
		MainActivity main = startMain(host);
		ChannelListFragment menu = main.getFragment(ChannelListFragment.class);
		main.showMenu();
		// Only the last pick's list shows, even when the one before is still loading.
		pick(menu, 7);
		pick(menu, 6);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		idleUntil(() -> !readerList(main).isRefreshing(), 10000);
		assertEquals("科技", ((TextView) main.getFragment(ReaderListFragment.class).getView().findViewById(R.id.title)).getText().toString());
		assertEquals("[i1, i4, i7, i10, i13, i16, i19, i22]", ids(main));

		pick(menu, 2);
		assertTrue(main.getFragment(UpdateFragment.class).isVisible());
		assertTrue(main.getFragment(ReaderListFragment.class).isHidden());
		// The notifications need a login.
		pick(menu, 3);
		host.waitFor(LoginActivity.class, 10000);
		assertEquals(ChannelItem.UPDATE, menu.getCurrentChannel());
	}

	@Test
	public void badgesShowTheUnreadCounts() throws Exception {
		MainActivity main = startMain(host);
		login(main, "lin@example.com", "secret1");
		server.data().with("newFollowers").put("lin", 2);
		Robolectric.buildService(UnreadNotificationService.class).create().startCommand(0, 1);
		ChannelListFragment menu = main.getFragment(ChannelListFragment.class);
		TextView fans = (TextView) menu.getView().findViewById(R.id.new_fans_notification_count);
		idleUntil(() -> fans.getVisibility() == View.VISIBLE, 10000);
		assertEquals("2", fans.getText().toString());
		int unread = ((MainApplication) main.getApplication()).getUnreadNotificationCount().getUnreadNotificationCount();
		assertTrue(unread > 0);
		TextView count = (TextView) menu.getListView().getChildAt(3).findViewById(R.id.unread_notification_count);
		assertEquals(String.valueOf(unread), count.getText().toString());
	}

	private static ChannelListFragment menu(MainActivity main, int count) throws Exception {
		ChannelListFragment menu = main.getFragment(ChannelListFragment.class);
		idleUntil(() -> menu.getChannelListAdapter().getCount() == count, 10000);
		return menu;
	}

	private static void pick(ChannelListFragment menu, int position) throws Exception {
		ListView list = menu.getListView();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		idleUntil(() -> true, 0);
	}

	private static String names(ChannelListAdapter adapter) {
		return names(IntStream.range(0, adapter.getCount()).mapToObj(adapter::getItem).collect(Collectors.toList()));
	}

	private static String names(List<ChannelItem> channels) {
		return channels.stream().map(channel -> channel == null ? null : channel.getName()).collect(Collectors.toList()).toString();
	}
}
