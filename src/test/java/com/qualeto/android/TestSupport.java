package com.qualeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.model.service.UserService;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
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

	/** The app's own instance of a class from its injector. */
	public static <T> T inject(Class<T> type) {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
	}

	/**
	 * Logs a seeded user in through the app's LoginTask, from the given activity, and waits
	 * until UserService holds the user.
	 */
	public static void login(Activity activity, String email, String password) throws Exception {
		new LoginTask(activity, true).execute(email, password);
		final UserService userService = inject(UserService.class);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return userService.isLoggedIn();
			}
		}, 10000);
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
