/*
 * Checks that crash reports reach the stub server. setUp resets the server's data through
 * TestSupport and launches the app; each test then triggers a report, and waitForReport polls the
 * server's crashReports until a stack trace contains the expected text. One test crashes a worker
 * thread after logging in and checks the app name, user id and device id; the other starts the
 * offline download service with an empty intent and checks that the report carries no user.
 */
package com.qualeto.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.PageDriver;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * Crash reports of a release build (Robolectric's app is not debuggable): ACRA hands uncaught
 * exceptions and the app's silent reports to ErrorSender, which posts them to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorSenderTest {
	private StubServer server;
	private Activity main;

	@BeforeClass
	public static void startServer() throws Exception {
		// Calling this before any test starts the application sets server.url ahead of the app
		// reading it.
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		main = PageDriver.launch().top();
	}

	@Test
	public void anUncaughtExceptionReachesTheServerWithTheUser() throws Exception {
		TestSupport.login(main, "lin@example.com", "secret1");
		// The exception escapes run on a thread of its own, so it goes to the default uncaught
		// handler and not to the test.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker failed");
		});
		worker.start();
		worker.join();
		// join only waits for the thread to end. The report can arrive later, which is why
		// waitForReport polls.
		JsonNode report = waitForReport("worker failed");
		assertEquals(main.getString(R.string.app_name), report.path("app_name").asText());
		// u1 is the id of the seeded user who logged in above.
		assertEquals("u1", report.path("mobile_user_id").asText());
		assertEquals(TestSupport.inject(UserService.class).getAppUserInfo().getIdentifier(), report.path("device_id").asText());
	}

	/** The offline download reports a start without channels silently, and goes on. */
	@Test
	public void aSilentReportGoesOutWithoutALogin() throws Exception {
		Robolectric.buildService(OfflineDownloadService.class, new Intent()).create().startCommand(0, 1);
		JsonNode report = waitForReport("BaseOfflineDownloadService.NullPointerException");
		assertFalse(report.has("mobile_user_id"));
	}

	private JsonNode waitForReport(final String text) throws Exception {
		// The lambda can't assign a captured local, so it writes its match into this one-element
		// array.
		final JsonNode[] found = new JsonNode[1];
		TestSupport.idleUntil(() -> {
			// The server's data is read fresh on every poll, and when several reports match, the
			// last one wins.
			for (JsonNode report : server.data().path("crashReports")) {
				if (report.path("stack_trace").asText().contains(text)) {
					found[0] = report;
				}
			}
			return found[0] != null;
		}, 20000);
		return found[0];
	}
}
