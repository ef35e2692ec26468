package com.qualeto.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;

import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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
 * The update download the cover's dialog starts: the stand-in's APK is downloaded, its signature
 * checked against the app's, and the installer opened; a failed mandatory update says so.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadServiceTest {
	private StubServer server;
	private Application app;
	private NotificationManager notifications;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void anAcceptedUpdateIsDownloadedAndOpensTheInstaller() throws Exception {
		signAppLike(new File(getClass().getResource("/app.apk").toURI()));
		Intent start = acceptUpdate("1.2", "1.0");
		Robolectric.buildService(AppDownloadService.class, start).create().startCommand(0, 1);
		assertEquals(app.getString(R.string.app_downloading), text(R.id.notify_app_download));
		Intent install = waitForInstaller();
		System.out.println(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] served = IOUtils.toByteArray(getClass().getResourceAsStream("/app.apk"));
		assertArrayEquals(served, FileUtils.readFileToByteArray(new File(install.getData().getPath())));
		assertEquals(app.getString(R.string.dialog_success_download), text(R.id.notify_app_download));
	}

	/** The installed app's certificate is the one that signed the file (Robolectric's app is unsigned). */
	private void signAppLike(File apk) throws Exception {
		ZipFile zip = new ZipFile(apk);
		try {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				if (entry.getName().matches("META-INF/.*\\.(RSA|DSA|EC)")) {
					InputStream in = zip.getInputStream(entry);
					byte[] cert = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator().next().getEncoded();
					shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
							new Signature[] {new Signature(cert)};
				}
			}
		} finally {
			zip.close();
		}
	}

	/** Launches the app against a newer version, accepts the cover's dialog and returns the service start. */
	private Intent acceptUpdate(String version, String minimumVersion) throws Exception {
		server.data().with("newestApp").put("version", version);
		server.data().with("newestApp").put("minimumVersion", minimumVersion);
		AppHost host = new AppHost();
		host.launch();
		host.settle(1500, 15000);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			if (start.getComponent().getClassName().equals(AppDownloadService.class.getName())) {
				return start;
			}
		}
		throw new AssertionError("no download started");
	}

	private Intent waitForInstaller() throws Exception {
		final Intent[] install = new Intent[1];
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent started = shadowOf(app).getNextStartedActivity();
				if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
					install[0] = started;
				}
				return install[0] != null;
			}
		}, 20000);
		return install[0];
	}

	private String text(int id) {
		Notification notification = shadowOf(notifications).getNotification(id);
		return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
	}
}
