package com.qualeto.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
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

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.StubServer;

/**
 * Push: the main screen fetches the connection settings, PushService connects to the stand-in's
 * broker, and what another user does to me shows as a notification that opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private StubServer server;
	private Application app;
	private ServiceController<PushService> push;
	/**
	 * delivered counts broadcasts already handed over, so each is delivered once; confUpdates
	 * counts starts flagged as settings updates.
	 */
	private int delivered;
	private int confUpdates;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// One service per test; pump calls onStartCommand on it directly instead of starting it.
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
		TestSupport.idleUntil(() -> {
			pump();
			// Every settings update has reconnected, the last one for lin.
			for (JsonNode client : server.data().path("pushConnections")) {
				// Done when a client has connected once per settings update handed over, with the
				// user's topic subscribed.
				if (client.path("connects").asInt() == confUpdates && client.path("topics").toString().contains("\"user/lin\"")) {
					return true;
				}
			}
			return false;
		}, 20000);

		// The keep-alive alarm reaches MqttPingSender, which has the service ping the broker.
		String pingAction = app.getString(R.string.mqtt_ping_action);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires only the keep-alive alarm, not other scheduled ones.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (pingAction.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				shadowOf(alarms).fireAlarm(alarm);
			}
		}
		// Runs the main looper so that the alarm's broadcast reaches MqttPingSender.
		shadowOf(Looper.getMainLooper()).idle();
		// peek leaves the start queued, so the next pump still hands it to the service.
		assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra(pingAction, false));

		// The second user's session comes from the Set-Cookie of its login.
		String zhou = post("login", null, "email=zhou@example.com&password=secret2");
		// zhou follows lin in the seed: stops, then follows again.
		post("user/follow/delete", zhou, "u=lin");
		post("user/follow/add", zhou, "u=lin");
		Notification followed = waitForNotification(null);
		assertEquals("周明关注了你", shadowOf(followed).getContentText());
		assertTrue(host.start(shadowOf(followed.contentIntent).getSavedIntent(), -1) instanceof UserActivity);
		host.settle(500, 10000);
		assertTrue(host.screenText().startsWith("我的主页"));

		// zhou answers lin's comment c1.
		post("comment/add", zhou, "id=i1&c=ok&rcid=c1");
		// The notification id is reused, so wait for an object other than the follow's.
		Notification replied = waitForNotification(followed);
		assertEquals("周明回复了你的评论：ok", shadowOf(replied).getContentText());
		host.start(shadowOf(replied.contentIntent).getSavedIntent(), -1);
		host.settle(500, 10000);
		// Opening a reply goes back to the existing main screen, on its notification channel.
		assertEquals(main, host.top());
		assertEquals(ChannelItem.NOTIFICATION, main.getFragment(ChannelListFragment.class).getCurrentChannel());
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(PushType.NOTIFICATION.notificationId());
	}

	private Notification waitForNotification(final Notification previous) throws Exception {
		TestSupport.idleUntil(() -> {
			pump();
			return notification() != null && notification() != previous;
		}, 10000);
		return notification();
	}

	/** Hands the service the starts the app sent it, and the receivers the broadcasts it sent. */
	private void pump() throws Exception {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The broadcast list keeps every broadcast sent so far; delivered skips those already
		// handed over.
		for (; delivered < broadcasts.size(); delivered++) {
			TestSupport.deliverToManifestReceivers(broadcasts.get(delivered));
		}
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			// Starts for other services are dropped.
			if (start.getComponent().getClassName().equals(PushService.class.getName())) {
				confUpdates += start.getBooleanExtra(PushService.EXTRA_MQTT_CONF_UPDATE, false) ? 1 : 0;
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
		// Keeps only the name=value part of a new cookie; without Set-Cookie the given cookie is
		// returned, null if none was passed.
		return set == null ? cookie : set.split(";")[0];
	}
}
