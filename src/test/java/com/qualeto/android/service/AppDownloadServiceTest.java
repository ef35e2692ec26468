package com.qualeto.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.CoverActivity;
import com.qualeto.android.model.helper.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * The update download the cover's dialog starts. A failed mandatory update quits the app 3.5 s
 * later through System.exit, which would end the JVM: the looper's clock never gets there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadServiceTest {
	private StubServer server;
	private Application app;
	private NotificationManager notifications;
	private Signature standInKey;
	private File apk;
	private final List<Intent> installers = new ArrayList<Intent>();

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Robolectric can't verify an APK's signature: the JDK reads the stand-in APK's signer,
		// and the package manager is told what the downloaded file carries.
		apk = new File(getClass().getResource("/app.apk").toURI());
		// Opened with verification on, so that the entry's certificates are read.
		JarFile jar = new JarFile(apk, true);
		JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
		// The entry must be read to its end before getCertificates returns its signers.
		IOUtils.toByteArray(jar.getInputStream(manifest));
		standInKey = new Signature(manifest.getCertificates()[0].getEncoded());
		jar.close();
		PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
		archive.signatures = new Signature[] {standInKey};
		// The download lands at temp/<app name>-1.2.apk for newest version 1.2; the archive info
		// is registered under that path.
		File download = new File(FileHelper.getStorageDirectory(app), "temp/" + app.getString(R.string.app_name) + "-1.2.apk");
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(download.getPath(), archive);
	}

	@Test
	public void anAcceptedUpdateIsDownloadedAndOpensTheInstaller() throws Exception {
		// The app as released was signed with the same key.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {standInKey};
		Robolectric.buildService(AppDownloadService.class, acceptUpdate("1.0")).create().startCommand(0, 1);
		assertEquals(app.getString(R.string.app_downloading), text());
		TestSupport.idleUntil(() -> !installers().isEmpty(), 20000);
		Intent install = installers().get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer opens the downloaded file, which must match the served APK byte for byte.
		assertArrayEquals(FileUtils.readFileToByteArray(apk), FileUtils.readFileToByteArray(new File(install.getData().getPath())));
		assertEquals(app.getString(R.string.dialog_success_download), text());
	}

	@Test
	public void aMandatoryUpdateNotSignedLikeTheAppIsRefusedAndSaysSo() throws Exception {
		// 1.0 is below the minimum 1.1, so the update is mandatory, and the app's signature here
		// differs from the download's.
		Robolectric.buildService(AppDownloadService.class, acceptUpdate("1.1")).create().startCommand(0, 1);
		final String failed = app.getString(R.string.toast_download_error);
		TestSupport.idleUntil(() -> failed.equals(text()), 20000);
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertEquals(0, installers().size());
		assertFalse("the file is deleted", new File(FileHelper.getStorageDirectory(app), "temp").list().length > 0);
	}

	/** Launches the app against version 1.2, accepts the cover's dialog and returns the start it sends. */
	private Intent acceptUpdate(String minimumVersion) throws Exception {
		server.data().with("newestApp").put("version", "1.2");
		server.data().with("newestApp").put("minimumVersion", minimumVersion);
		AppHost host = new AppHost();
		host.launch();
		host.waitFor(CoverActivity.class, 10000);
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
		// Pressing ok accepts the update, and the cover then starts AppDownloadService.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Intent start;
		// Skips the starts of other services that the launch queued.
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			if (start.getComponent().getClassName().equals(AppDownloadService.class.getName())) {
				return start;
			}
		}
		throw new AssertionError("no download started");
	}

	/**
	 * Keeps VIEW intents across calls, since getNextStartedActivity removes each intent from the
	 * queue.
	 */
	private List<Intent> installers() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(started.getAction())) {
				installers.add(started);
			}
		}
		return installers;
	}

	private String text() {
		Notification notification = shadowOf(notifications).getNotification(R.id.notify_app_download);
		// null until the download notification has been posted.
		return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
	}
}
