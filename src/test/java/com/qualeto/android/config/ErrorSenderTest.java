package com.qualeto.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qualeto.android.TestSupport;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.PageDriver;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * Crash reports of a release (non-debuggable) build: ACRA hands uncaught exceptions and the app's
 * silent reports to ErrorSender, which posts them to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorSenderTest {
	private StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		PageDriver.launch();
	}

	@Test
	public void anUncaughtExceptionReachesTheServer() throws Exception {
		System.out.println("flags " + RuntimeEnvironment.getApplication().getApplicationInfo().flags + " "
				+ Thread.getDefaultUncaughtExceptionHandler());
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("worker failed");
			}
		}, "worker");
		worker.start();
		worker.join();
		JsonNode report = waitForReport("worker failed");
		System.out.println(report);
	}

	@Test
	public void anOfflineDownloadStartedWithoutChannelsSendsASilentReport() throws Exception {
		Robolectric.buildService(OfflineDownloadService.class, new Intent()).create().startCommand(0, 1);
		JsonNode report = waitForReport("BaseOfflineDownloadService.NullPointerException");
		System.out.println(report);
	}

	private JsonNode waitForReport(final String text) throws Exception {
		final JsonNode[] found = new JsonNode[1];
		TestSupport.idleUntil(() -> {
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
