/*
 * Checks that article views recorded while offline are kept in a file and sent when the app next
 * starts. One article is read online, so one view reaches the server. With no active network, that
 * article loads from its cache and a second one fails. Both ids must then be in the missed-records
 * file and nothing sent for the second. Restoring the network and launching again must deliver
 * both views and remove the file.
 */
package com.qualeto.android.controller.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.PageDriver;

import java.util.Arrays;
import java.util.HashSet;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class FlushViewRecordsTaskTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Test
	public void viewsSeenOfflineAreKeptAndSentOnTheNextStart() throws Exception {
		StubServer server = TestSupport.server();
		AppHost host = PageDriver.launch();
		ArticlePage read = PageDriver.page(PageDriver.openFromList(host, 0));
		final String readId = read.getItemId();
		PageDriver.load(read);
		// One view of the article read online must reach the server before going offline.
		TestSupport.idleUntil(() -> views(server, readId) == 1, 10000);
		PageDriver.back(host);

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network is how the test stands for being offline. The saved info is put
		// back later.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The article read before shows from its cache; the other one can't load.
		JsonNode cached = PageDriver.load(PageDriver.page(PageDriver.openFromList(host, 0)));
		assertTrue(cached.path("content").asText().contains(
				server.data().path("contents").path(readId).path("paragraphs").get(0).asText()));
		PageDriver.back(host);
		Activity offline = PageDriver.openFromList(host, 1);
		final String unreadId = PageDriver.page(offline).getItemId();
		TestSupport.idleUntil(() -> offline.findViewById(R.id.error).getVisibility() == View.VISIBLE, 10000);
		PageDriver.back(host);
		FileHelper fileHelper = TestSupport.inject(FileHelper.class);
		String missed = host.top().getString(R.string.path_missed_record_items_filename);
		// Compared as sets, so file order does not matter. The cached article's offline view is
		// kept too, not only the failed one.
		assertEquals(new HashSet<String>(Arrays.asList(readId, unreadId)),
				new HashSet<String>(fileHelper.read(missed, Constants.TYPE_REF_LIST_STRING)));
		assertEquals(0, views(server, unreadId));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		PageDriver.launch();
		// After relaunch, the unread article has its first view and the read one its second, the
		// earlier online view plus the missed one.
		TestSupport.idleUntil(() -> views(server, unreadId) == 1 && views(server, readId) == 2, 10000);
		// The file must be gone once its records are sent.
		assertFalse(fileHelper.exists(missed));
	}

	/**
	 * Counts itemViews entries whose itemId matches. If itemViews is absent, path gives a missing
	 * node with nothing to iterate, so the count is 0.
	 */
	private static int views(StubServer server, String itemId) {
		int count = 0;
		for (JsonNode view : server.data().path("itemViews")) {
			count += itemId.equals(view.path("itemId").asText()) ? 1 : 0;
		}
		return count;
	}
}
