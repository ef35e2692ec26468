package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.concurrent.Callable;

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
 * Offline download from the settings screen: the screen and the service talk over Messengers, the
 * chosen channels are downloaded with their articles and images, and an article then opens
 * without a network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.Pages.class)
public class OfflineDownloadActivityTest {
	private StubServer server;
	private AppHost host;
	private Application app;
	private ServiceController<OfflineDownloadService> service;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		host = new AppHost();
		host.launch();
		host.settle(1500, 30000);
		// The service's process: created when the screen binds, started with what the screen sends.
		Intent intent = Utils.createIntent(app, R.string.uri_offline_download_service_component, null);
		service = Robolectric.buildService(OfflineDownloadService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
	}

	@Test
	public void chosenChannelsDownloadAndAnArticleOpensOffline() throws Exception {
		((MainActivity) host.top()).clickOnSettings(null);
		host.settle(500, 10000).findViewById(R.id.offline_download).performClick();
		final OfflineDownloadActivity screen = (OfflineDownloadActivity) host.settle(500, 10000);
		System.out.println(host.screenText());
		waitForDownload(screen);
		System.out.println(host.screenText());

		screen.findViewById(R.id.right_text_btn).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ListView names = choice.getListView();
		shadowOf(names).populateItems();
		names.performItemClick(names.getChildAt(2), 2, 2);
		int before = server.requestLog().size();
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDownload(screen);
		System.out.println(host.screenText());
		System.out.println(server.requestLog().subList(before, server.requestLog().size()));
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.channel_list);
		assertEquals(2, rows.getChildCount());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification finished = shadowOf(notifications).getNotification(R.id.notify_offline_download_finished);
		assertNotNull(finished);
		System.out.println(shadowOf(finished).getContentText());

		// Without a network the article comes from the saved files, its images from the cache.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MobileReaderModule saved = TestSupport.inject(FileHelper.class).read(
				FileHelper.filePath(app.getString(R.string.path_offline_reader_module_filename), "sc1"), MobileReaderModule.class);
		before = server.requestLog().size();
		SettingsActivityTest.Pages.urls.clear();
		host.start(BaseArticleActivity.createDefaultIntent(screen, new ArticleInfo(saved.getItemEntries().get(0))), -1);
		ArticlePage page = SettingsActivityTest.find(host.top().getWindow().getDecorView(), ArticlePage.class);
		shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), "file:///android_asset/article.html");
		host.settle(1000, 5000);
		System.out.println(SettingsActivityTest.Pages.urls);
		System.out.println(server.requestLog().subList(before, server.requestLog().size()));
	}

	/**
	 * Hands the screen's service starts to the service and idles until the screen shows a
	 * download running and then finished; returns the foreground notification seen meanwhile.
	 */
	private Notification waitForDownload(final OfflineDownloadActivity screen) throws Exception {
		final TextView button = (TextView) screen.findViewById(R.id.button);
		final TextView total = (TextView) screen.findViewById(R.id.progress);
		final Notification[] foreground = new Notification[1];
		final boolean[] started = new boolean[1];
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent start;
				while ((start = shadowOf(app).getNextStartedService()) != null) {
					service.get().onStartCommand(start, 0, 1);
				}
				if (shadowOf(service.get()).getLastForegroundNotification() != null) {
					foreground[0] = shadowOf(service.get()).getLastForegroundNotification();
				}
				started[0] |= button.getText().toString().equals(app.getString(R.string.stop_downlaoding));
				return started[0] && "100%".equals(total.getText().toString())
						&& button.getText().toString().equals(app.getString(R.string.start_to_downlaod));
			}
		}, 30000);
		return foreground[0];
	}
}
