package com.qualeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ItemInfoListAdapter;
import com.qualeto.android.controller.fragment.ReaderListFragment;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.ReaderListView;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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
	 * at it; every call puts its data back to the seed, and lets the app find this test's own
	 * storage (FileHelper keeps its directory in a static field, which would carry the last
	 * test's session and caches over). Before the first application starts, it gives the JVM the
	 * default crash handler a device has.
	 */
	public static synchronized StubServer server() throws IOException {
		if (server == null) {
			server = new StubServer().start(0);
			System.setProperty("server.url", server.url());
		}
		// The handler is installed only when none is set yet. A handler ACRA puts on top of this
		// one is therefore never replaced by later calls.
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			// Android's own handler, which ACRA hands a crash on to once it has reported it (and
			// which ends the process there): here it prints it.
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		}
		// This runs on every call, not just the first, so each test starts from the seed although
		// the server is shared.
		server.reset();
		try {
			// The field is looked up by name, so renaming it in FileHelper makes every call fail
			// with IllegalStateException.
			Field base = FileHelper.class.getDeclaredField("base");
			base.setAccessible(true);
			base.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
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

	/** Fills in the login screen's form and presses its login button, as a user logs in. */
	public static void logInOnScreen(Activity login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** Whether the device reports a connected network, which NetworkHelper asks ConnectivityManager. */
	public static void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what a device with no connection reports.
		shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Opens the main screen as MainActivity.startFrom does (the cover skipped) and waits until its
	 * article list shows.
	 */
	public static MainActivity startMain(AppHost host) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("skipCover", true);
		MainActivity main = (MainActivity) host.start(intent, -1);
		// More than 3 counts the pull header, carousel and footer plus at least one article row.
		idleUntil(() -> readerList(main).getAdapter().getCount() > 3 && !readerList(main).isRefreshing(), 30000);
		return main;
	}

	/** The main screen's article list (its adapter wraps the rows in the pull header, carousel and footer). */
	public static ReaderListView readerList(MainActivity main) {
		return (ReaderListView) main.getFragment(ReaderListFragment.class).getView().findViewById(R.id.reader_list);
	}

	/**
	 * Hands a broadcast to the receivers the manifest declares for it, as the system would:
	 * Robolectric delivers broadcasts only to receivers that code registered.
	 */
	public static void deliverToManifestReceivers(Intent intent) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Each receiver is a new instance made by its public no-argument constructor and called on
		// this thread, one after another. Nothing is delivered when the manifest declares no
		// receiver.
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
		}
	}

	/** The item ids of the article list's rows (the carousel's entries aren't rows). */
	public static String ids(MainActivity main) {
		List<String> ids = new ArrayList<String>();
		// Assumes the list adapter is a HeaderViewListAdapter around an ItemInfoListAdapter;
		// anything else throws ClassCastException.
		for (MobileReaderItemEntry entry : ((ItemInfoListAdapter) ((HeaderViewListAdapter) readerList(main).getAdapter())
				.getWrappedAdapter()).getReaderModule().getItemEntries()) {
			ids.add(entry.getItem().getId());
		}
		return ids.toString();
	}

	/** Idles the main looper until the condition holds, failing after the timeout. */
	public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		// The condition is checked before the deadline, so one that holds when time is up still
		// passes. Between checks the looper runs what background threads posted, and the 10 ms
		// sleep lets those threads get on.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMillis + " ms");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Runs whatever was posted together with the change that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
