/*
 * Drives the app's launch through AppHost against the stub server: the first screen starts the
 * cover for a result, the cover sends a first request and asks for an update, and the cover hands
 * over to MainActivity. Tests that change the newestApp record do so before launching, so the
 * update check sees the changed data. The helpers launch, wait for the cover, and then poll with
 * idleUntil for a dialog or a logged request. The request log's size is read before each launch,
 * so only that launch's requests are checked.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/** The launch: MainActivity opens the cover, which gets a session and checks for an update. */
@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {
	private StubServer server;
	private AppHost host = new AppHost();

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before any test; setUp then calls server() again and keeps the instance it
		// returns.
		server();
	}

	@Before
	public void setUp() throws Exception {
		server = server();
	}

	@Test
	public void launchShowsTheCoverThenTheMainScreen() throws Exception {
		// Taken before launching so the 2 s the cover must stay can be measured from the very
		// start.
		long start = System.currentTimeMillis();
		// Requests already logged are skipped by the subList below, so requests from earlier tests
		// can't satisfy the check.
		int logged = server.requestLog().size();
		// host.launch() returns the first screen; the cover must be the next activity it started
		// for a result, with request code 34.
		ShadowActivity.IntentForResult cover = shadowOf(host.launch()).peekNextStartedActivityForResult();
		assertEquals(CoverActivity.class.getName(), cover.intent.getComponent().getClassName());
		assertEquals(34, cover.requestCode);
		MainActivity main = host.waitFor(MainActivity.class, 30000);
		assertTrue("the cover shows 2 s", System.currentTimeMillis() - start >= 2000);
		List<String> requests = server.requestLog().subList(logged, server.requestLog().size());
		// Both the session request and the update check must have been sent during this launch.
		assertTrue(requests.contains("POST first") && requests.contains("GET android/update"));
		assertTrue(inject(UserService.class).checkAuthentication());
		host.settle(1000, 20000);
		assertSame(main, host.top());
	}

	@Test
	public void anOptionalUpdateIsOfferedAndTheAppGoesOn() throws Exception {
		// A newer version with no minimumVersion makes the update optional, so the dialog keeps
		// its cancel button.
		server.data().with("newestApp").put("version", "1.1");
		Dialog dialog = launchToUpdateDialog();
		assertEquals("新版本：阅读更流畅，评论更方便。", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel).getVisibility());
		dialog.findViewById(R.id.ok).performClick();
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AppDownloadService.class.getName(), download.getComponent().getClassName());
		// Tapping ok starts AppDownloadService, and the optional case is passed to it as SUPPORT.
		assertEquals(MobileVersionState.SUPPORT, download.getSerializableExtra("versionState"));
		host.waitFor(MainActivity.class, 30000);
	}

	@Test
	public void aMandatoryUpdateKeepsTheCover() throws Exception {
		// A minimumVersion above the installed one makes the update mandatory: cancel is hidden,
		// back is ignored, and the service gets MUST_UPDATE.
		server.data().with("newestApp").put("version", "1.2");
		server.data().with("newestApp").put("minimumVersion", "1.1");
		Dialog dialog = launchToUpdateDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue("back can't skip it", dialog.isShowing());
		dialog.findViewById(R.id.ok).performClick();
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MobileVersionState.MUST_UPDATE, download.getSerializableExtra("versionState"));
		host.settle(1000, 10000);
		// After download starts, a mandatory update leaves the cover on top instead of moving on
		// to MainActivity.
		assertTrue(host.top() instanceof CoverActivity);
	}

	@Test
	public void backOnTheCoverClosesTheApp() throws Exception {
		// A second start: the session is kept, so the main screen waits beneath the cover.
		host.launch();
		host.waitFor(MainActivity.class, 30000);
		// A fresh AppHost stands for a second start, after the first launch has left a session
		// behind.
		host = new AppHost();
		host.launch();
		host.waitFor(CoverActivity.class, 10000);
		host.back();
		host.settle(1000, 10000);
		// After back on the cover and settling, no activity is left on top.
		assertNull("nothing left", host.top());
	}

	@Test
	public void rotatingTheCoverWhileItWaitsKeepsTheSettings() throws Exception {
		// Night mode is stored before launch and must still be stored once the recreated cover has
		// gone on to the main screen.
		inject(PreferencesHelper.class).save(ThemeMode.NIGHT, Constants.CURRENT_SKIN);
		// The update has come back and the cover pads its 2 s when it is rotated.
		rotateCoverOnceUpdateAsked(1500);
		host.waitFor(MainActivity.class, 30000);
		host.settle(1000, 20000);
		assertEquals(ThemeMode.NIGHT, inject(PreferencesHelper.class).get(ThemeMode.class, Constants.CURRENT_SKIN, null));
	}

	@Test
	public void rotatingTheCoverWhileTheUpdateIsAskedOpensTheMainScreenOnce() throws Exception {
		// The server holds back its update answer by 1500 ms, so rotating right after the request
		// is logged recreates the cover while the answer is still pending.
		server.data().with("newestApp").put("delayMillis", 1500);
		rotateCoverOnceUpdateAsked(0);
		host.waitFor(MainActivity.class, 30000);
		host.settle(1000, 20000);
		int mains = 0;
		// Drains the application's queue of started activities until it returns null, counting
		// each MainActivity start.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			mains += MainActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
		}
		assertEquals("only the new cover opens the main screen", 1, mains);
	}

	private void rotateCoverOnceUpdateAsked(long afterLaunchMillis) throws Exception {
		long launched = System.currentTimeMillis();
		int logged = server.requestLog().size();
		host.launch();
		host.waitFor(CoverActivity.class, 10000);
		// Waits until this launch's requests include the update check; only then is the delay
		// counted.
		idleUntil(() -> server.requestLog().subList(logged, server.requestLog().size()).contains("GET android/update"), 10000);
		// Sleeps until afterLaunchMillis past launch; e.g. if the check is logged 400 ms after
		// launch and 1500 is asked, it sleeps about 1100 ms, and with 0 or an earlier target
		// Math.max keeps the sleep from going negative.
		Thread.sleep(Math.max(0, launched + afterLaunchMillis - System.currentTimeMillis()));
		host.recreate();
	}

	private Dialog launchToUpdateDialog() throws Exception {
		host.launch();
		host.waitFor(CoverActivity.class, 10000);
		// Polls for up to 30 s until the newest dialog is the update MessageDialog.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog, 30000);
		return ShadowDialog.getLatestDialog();
	}
}
