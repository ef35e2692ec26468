package com.qualeto.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.ClearCacheService;
import com.qualeto.android.view.PageDriver;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After an upgrade: the app's caches go, the files it lists as undeletable stay. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Test
	public void replacingThisPackageClearsTheCachesButKeepsTheListedFiles() throws Exception {
		// Opening an article fills the article file and the image cache, which the upgrade must
		// clear.
		PageDriver.openFromList(PageDriver.launch(), 0);
		Application app = RuntimeEnvironment.getApplication();
		File storage = FileHelper.getStorageDirectory(app);
		File images = FileHelper.getImageCacheFolder(app);
		assertTrue(new File(storage, app.getString(R.string.path_article_filename)).exists() && images.list().length > 0);

		// Empties the start queue so that any start found later comes from the receiver.
		while (shadowOf(app).getNextStartedService() != null) {
			// the services the launch started
		}
		TestSupport.deliverToManifestReceivers(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
		// A replaced package other than this one must not start the clearing.
		assertNull("another app's upgrade clears nothing", shadowOf(app).getNextStartedService());
		TestSupport.deliverToManifestReceivers(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ClearCacheService.class.getName(), start.getComponent().getClassName());
		// The broadcast only queues the start, so the service is built and started here.
		Robolectric.buildService(ClearCacheService.class, start).create().startCommand(0, 1);
		final File articles = new File(storage, app.getString(R.string.path_article_filename));
		// Waits for the article file to go before checking the rest.
		TestSupport.idleUntil(() -> !articles.exists(), 10000);

		assertEquals(0, images.list().length);
		// The channel list file is one of the files kept.
		assertTrue(new File(storage, app.getString(R.string.path_reader_channels_filename)).exists());
		assertTrue("the session stays", TestSupport.inject(UserService.class).updateAuthentication());
	}
}
