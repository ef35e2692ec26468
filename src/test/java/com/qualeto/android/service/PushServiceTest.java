package com.qualeto.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.PushType;
import com.qualeto.android.view.PageDriver;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.StubServer;

/**
 * Push from the main screen to the notification: the screen fetches the connection settings,
 * PushService connects to the stand-in's broker, and what another user does to me shows as a
 * notification that opens the right screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private StubServer server;
	private Application app;
	private ServiceController<PushService> push;
	private int delivered;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		push = Robolectric.buildService(PushService.class).create();
	}

	@After
	public void tearDown() {
		push.destroy();
	}

	@Test
	public void aFollowAndAReplyNotifyAndOpenTheirScreens() throws Exception {
		AppHost host = PageDriver.launch();
		MainActivity main = (MainActivity) host.top();
		TestSupport.login(main, "lin@example.com", "secret1");
		// Back on the main screen after login, it fetches the settings for the logged-in user.
		main.clickOnSettings(null);
		host.settle(500, 10000);
		host.back();
		host.settle(500, 10000);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				pump();
				return server.data().path("pushSubscriptions").toString().contains("\"user/lin\"");
			}
		}, 20000);

		System.out.println("DEBUG " + app.getPackageManager().queryBroadcastReceivers(new Intent(com.qualeto.android.receiver.AbsMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName()), 0));
		System.out.println("DEBUG " + app.getPackageManager().queryBroadcastReceivers(new Intent(com.qualeto.android.receiver.AbsMessageReceiver.ACTION_MESSAGE), 0));
		String zhou = post("login", null, "email=zhou@example.com&password=secret2");
		// zhou follows lin in the seed: stops, then follows again.
		post("user/follow/delete", zhou, "u=lin");
		post("user/follow/add", zhou, "u=lin");
		Notification followed = waitForNotification(null);
		System.out.println(shadowOf(followed).getContentText());
		Intent open = shadowOf(followed.contentIntent).getSavedIntent();
		Activity page = host.start(open, -1);
		host.settle(500, 10000);
		System.out.println(host.screenText());
		assertTrue(page instanceof UserActivity);

		post("comment/add", zhou, "id=i1&c=" + java.net.URLEncoder.encode("同意", "UTF-8") + "&rcid=c1");
		Notification replied = waitForNotification(followed);
		System.out.println(shadowOf(replied).getContentText());
		host.start(shadowOf(replied.contentIntent).getSavedIntent(), -1);
		host.settle(500, 10000);
		assertEquals(main, host.top());
		assertEquals(ChannelItem.NOTIFICATION, main.getFragment(ChannelListFragment.class).getCurrentChannel());
	}

	private Notification waitForNotification(final Notification previous) throws Exception {
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				pump();
				Notification shown = shadowOf(manager).getNotification(PushType.NOTIFICATION.notificationId());
				return shown != null && shown != previous;
			}
		}, 10000);
		return shadowOf(manager).getNotification(PushType.NOTIFICATION.notificationId());
	}

	/** Hands the service the starts the app sent it, and the receivers the broadcasts it sent. */
	private void pump() throws Exception {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		if (broadcasts.size() > delivered) System.out.println("DEBUG " + broadcasts);
		for (; delivered < broadcasts.size(); delivered++) {
			TestSupport.deliverToManifestReceivers(broadcasts.get(delivered));
		}
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			if (start.getComponent().getClassName().equals(PushService.class.getName())) {
				push.get().onStartCommand(start, 0, 1);
			}
		}
	}

	/** Another user's device: posts a form with its own cookie and returns the cookie it has then. */
	private String post(String path, String cookie, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + StubServer.API.substring(1) + path)
				.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		OutputStream out = connection.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(200, connection.getResponseCode());
		String set = connection.getHeaderField("Set-Cookie");
		return set == null ? cookie : set.split(";")[0];
	}
}
