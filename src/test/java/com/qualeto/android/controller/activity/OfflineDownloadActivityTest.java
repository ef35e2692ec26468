/*
 * Tests offline download end to end with one OfflineDownloadService instance that Robolectric does
 * not run by itself. setUp creates it and registers its binder for bindService. The tests either
 * feed it the start intents the app queued (waitForDownload) or call onStartCommand and send
 * Messenger messages directly (bindClient). Progress is read from the screen's button and
 * percentage texts and from the finished notification. The server's request log, sliced from a
 * saved size, shows what each download fetched, and PageDriver, set as a shadow, exposes the
 * article page's loaded content and JavaScript calls.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.UpdatesScreens;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.PageDriver;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/**
 * Offline download from the settings screen: the screen and OfflineDownloadService talk over
 * Messengers, the chosen channels are saved with their articles and (unless text only) images,
 * and an article then opens without a network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class OfflineDownloadActivityTest {
	private StubServer server;
	private Application app;
	private AppHost host;
	private ServiceController<OfflineDownloadService> service;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		host = PageDriver.launch();
		// The service: bound by the screen; the host hands it the starts.
		Intent intent = Utils.createIntent(app, R.string.uri_offline_download_service_component, null);
		service = Robolectric.buildService(OfflineDownloadService.class, intent).create();
		// Any bindService for the service's component now receives this instance's binder, so the
		// screen and the test talk to the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
	}

	@Test
	public void chosenChannelsAreDownloadedAndAnArticleOpensOffline() throws Exception {
		((MainActivity) host.top()).clickOnSettings(null);
		host.waitFor(SettingsActivity.class, 10000).findViewById(R.id.offline_download).performClick();
		OfflineDownloadActivity screen = host.waitFor(OfflineDownloadActivity.class, 10000);
		// Opening the screen downloads every channel; the user then keeps two of them.
		waitForDownload(screen);
		// The right text button opens the channel choice. Item 2 is toggled so that two channels
		// stay chosen, and the positive button starts the new download.
		screen.findViewById(R.id.right_text_btn).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ListView names = choice.getListView();
		// populateItems lays out the dialog list's rows so getChildAt returns a view to click.
		shadowOf(names).populateItems();
		names.performItemClick(names.getChildAt(2), 2, 2);
		// Requests are counted from here so the checks cover only the second download.
		int before = server.requestLog().size();
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Notification foreground = waitForDownload(screen);
		List<String> requests = server.requestLog().subList(before, server.requestLog().size());
		// Channels sc1 and sc2 are fetched, sc3 is not, and article contents come in one batch
		// request.
		assertTrue(requests.toString(), requests.contains("GET auto/site/category/sc1") && requests.contains("GET auto/site/category/sc2")
				&& !requests.contains("GET auto/site/category/sc3") && requests.contains("GET batch/item/contents/v4"));
		assertEquals(2, ((LinearLayout) screen.findViewById(R.id.channel_list)).getChildCount());
		assertEquals(R.drawable.ic_notification, foreground.icon);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The finished state is also announced through its own notification id.
		assertEquals(app.getString(R.string.offline_download_finished),
				shadowOf(shadowOf(notifications).getNotification(R.id.notify_offline_download_finished)).getContentText());

		// Without a network the downloaded channel lists its saved pages, and a row opens its
		// article from the saved files, its images from the cache.
		TestSupport.setOnline(false);
		// The saved module for sc1 lists the articles the offline channel must show, in that
		// order.
		MobileReaderModule saved = TestSupport.inject(FileHelper.class).read(
				FileHelper.filePath(app.getString(R.string.path_offline_reader_module_filename), "sc1"), MobileReaderModule.class);
		// Two backs lead from the download screen through settings to the main screen.
		PageDriver.back(host);
		MainActivity main = (MainActivity) PageDriver.back(host);
		ListView channels = main.getFragment(ChannelListFragment.class).getListView();
		int position = 0;
		// Null adapter items are skipped until the row whose channel id is sc1.
		while (channels.getAdapter().getItem(position) == null
				|| !"sc1".equals(((ChannelItem) channels.getAdapter().getItem(position)).getId())) {
			position++;
		}
		before = server.requestLog().size();
		UpdatesScreens.clickRow(channels, position);
		List<String> savedIds = saved.getItemEntries().stream().map(entry -> entry.getItem().getId()).collect(Collectors.toList());
		// The list is ready once the main screen's ids print exactly as the saved id list does.
		TestSupport.idleUntil(() -> TestSupport.ids(main).equals(savedIds.toString()), 10000);
		ArticlePage page = PageDriver.page(PageDriver.openFromList(host, 0));
		assertEquals(savedIds.get(0), UpdatesScreens.itemId(host.top()));
		// The page gets the saved HTML, and its images are swapped in from a local path.
		assertTrue(PageDriver.load(page).path("content").asText().contains("<p>"));
		TestSupport.idleUntil(() -> PageDriver.js(page, "replaceImageSrc") != null, 10000);
		assertTrue(PageDriver.js(page, "replaceImageSrc").get(1).asText().startsWith("/"));
		// No request was made since going offline, so the article and its images came from
		// storage.
		assertEquals(before, server.requestLog().size());
	}

	@Test
	public void textOnlyDownloadSavesArticlesWithoutImages() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The settings check box is clicked before this download; the test then expects articles
		// without any image request.
		settings.findViewById(R.id.setting_check_box).performClick();
		Intent start = Utils.createIntent(app, R.string.uri_offline_download_service_component, null);
		start.putParcelableArrayListExtra(OfflineDownloadService.EXTRA_PROCESS_ITEMS,
				new ArrayList<>(Arrays.asList(new ProcessItem(null, "sc3", "体育"))));
		int before = server.requestLog().size();
		// The service is called directly with flags 0 and start id 1, bypassing the screen.
		service.get().onStartCommand(start, 0, 1);
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.idleUntil(() -> shadowOf(notifications).getNotification(R.id.notify_offline_download_finished) != null, 30000);
		List<String> requests = server.requestLog().subList(before, server.requestLog().size());
		assertTrue(requests.contains("GET batch/item/contents/v4"));
		// Article contents are still fetched, but no request path contains image/.
		assertFalse(requests.toString(), requests.toString().contains("image/"));
	}

	@Test
	public void aCancelBeforeAnyDownloadLeavesTheServiceRunning() throws Exception {
		// A cancel for sc3 arrives before anything has been downloaded.
		Message cancel = Message.obtain(null, R.id.offline_download_msg_cancel_subscription);
		cancel.getData().putParcelable("processItem", new ProcessItem(null, "sc3", "体育"));
		new Messenger(service.get().onBind(null)).send(cancel);
		// Idling the main looper lets the service handle the message before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void aBoundClientStartsADownloadAfterATimedOneWasSkippedWithoutWifi() throws Exception {
		Messenger toService = bindClient(new Handler(Looper.getMainLooper()));
		ArrayList<ProcessItem> items = new ArrayList<>(Arrays.asList(new ProcessItem(null, "sc3", "体育")));
		Intent timed = Utils.createIntent(app, R.string.uri_offline_download_service_component, null);
		timed.putParcelableArrayListExtra(OfflineDownloadService.EXTRA_PROCESS_ITEMS, items);
		// The timed start is skipped here; the test then checks that a start sent by the bound
		// client still runs.
		timed.putExtra(OfflineDownloadService.EXTRA_TIMING_DOWNLOAD, true);
		service.get().onStartCommand(timed, 0, 1);
		Message start = Message.obtain(null, R.id.offline_download_msg_start_to_download);
		start.getData().putParcelableArrayList(OfflineDownloadService.EXTRA_PROCESS_ITEMS, items);
		toService.send(start);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The test passes only if the finished notification appears within 30 seconds.
		TestSupport.idleUntil(() -> shadowOf(notifications).getNotification(R.id.notify_offline_download_finished) != null, 30000);
	}

	@Test
	public void aStartWhileDownloadingRunsNoSecondDownload() throws Exception {
		boolean[] progressed = new boolean[1];
		// The handler records whether any progress update reached the client.
		Messenger toService = bindClient(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				progressed[0] |= msg.what == R.id.offline_download_msg_update_progress;
			}
		});
		ArrayList<ProcessItem> items = new ArrayList<>(Arrays.asList(new ProcessItem(null, "sc3", "体育")));
		Intent start = Utils.createIntent(app, R.string.uri_offline_download_service_component, null);
		start.putParcelableArrayListExtra(OfflineDownloadService.EXTRA_PROCESS_ITEMS, items);
		int before = server.requestLog().size();
		// The stand-in server holds its answers while the client asks again during the download.
		synchronized (server) {
			service.get().onStartCommand(start, 0, 1);
			// A progress message shows the first download has begun.
			TestSupport.idleUntil(() -> progressed[0], 10000);
			Message again = Message.obtain(null, R.id.offline_download_msg_start_to_download);
			again.getData().putParcelableArrayList(OfflineDownloadService.EXTRA_PROCESS_ITEMS, items);
			toService.send(again);
			shadowOf(Looper.getMainLooper()).idle();
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.idleUntil(() -> shadowOf(notifications).getNotification(R.id.notify_offline_download_finished) != null, 30000);
		List<String> requests = server.requestLog().subList(before, server.requestLog().size());
		// A single fetch of sc3 shows the second start ran no download of its own.
		assertEquals(requests.toString(), 1, Collections.frequency(requests, "GET auto/site/category/sc3"));
	}

	/** Registers a client with the service, as the screen does once bound; returns the service's messenger. */
	private Messenger bindClient(Handler client) throws Exception {
		Messenger toService = new Messenger(service.get().onBind(null));
		Message register = Message.obtain(null, R.id.offline_download_msg_register_client);
		// The service sends its replies to the given handler.
		register.replyTo = new Messenger(client);
		toService.send(register);
		shadowOf(Looper.getMainLooper()).idle();
		return toService;
	}

	/** Hands the service its starts until the screen shows a download run; returns its foreground notification. */
	private Notification waitForDownload(final OfflineDownloadActivity screen) throws Exception {
		final TextView button = (TextView) screen.findViewById(R.id.button);
		final TextView total = (TextView) screen.findViewById(R.id.progress);
		final Notification[] foreground = new Notification[1];
		final boolean[] started = new boolean[1];
		TestSupport.idleUntil(() -> {
			Intent start;
			// Robolectric only records startService calls. Each queued start for this service is
			// passed to onStartCommand; starts for other services are taken off the queue and
			// dropped.
			while ((start = shadowOf(app).getNextStartedService()) != null) {
				if (start.getComponent().getClassName().equals(OfflineDownloadService.class.getName())) {
					service.get().onStartCommand(start, 0, 1);
				}
			}
			// The notification is kept as soon as one is seen; the result stays null if none ever
			// was.
			if (shadowOf(service.get()).getLastForegroundNotification() != null) {
				foreground[0] = shadowOf(service.get()).getLastForegroundNotification();
			}
			// started latches once the button reads stop. Without it, a second call made right
			// after a finished run would see 100% and the start label and return before the new
			// run began.
			started[0] |= button.getText().toString().equals(app.getString(R.string.stop_downlaoding));
			return started[0] && "100%".equals(total.getText().toString())
					&& button.getText().toString().equals(app.getString(R.string.start_to_downlaod));
		}, 30000);
		return foreground[0];
	}
}
