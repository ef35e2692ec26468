package com.qualeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import stub.StubServer;

/**
 * The stand-in server shared by the tests, and waiting for background tasks that post back to
 * the main looper.
 */
public final class TestSupport {
	private static StubServer server;

	private TestSupport() {
	}

	/**
	 * Starts the stand-in once (the app keeps its address in static fields) and points server.url
	 * at it; every call puts its data back to the seed.
	 */
	public static synchronized StubServer server() throws IOException {
		if (server == null) {
			server = new StubServer().start(0);
			System.setProperty("server.url", server.url());
		}
		server.reset();
		return server;
	}

	/** Idles the main looper until the condition holds, failing after the timeout. */
	public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMillis + " ms");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
