/*
 * One test walks from the main screen, logged in and on the notifications channel, through the
 * settings screen. It sets the text size in a SeekBarDialog and the image-load mode from a list
 * dialog, then logs out. It then opens the first article and reads the page content and JavaScript
 * calls that PageDriver records.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.PageDriver;
import com.qualeto.android.view.SeekBarDialog;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen as the channel menu opens it: the text size and the image-load mode reach
 * the next article, and logging out lands back on the home channel with those settings kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class SettingsActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Test
	public void settingsReachTheNextArticleAndLogoutLandsOnHome() throws Exception {
		AppHost host = PageDriver.launch();
		MainActivity main = (MainActivity) host.top();
		TestSupport.login(main, "lin@example.com", "secret1");
		ChannelListFragment channels = main.getFragment(ChannelListFragment.class);
		// The notifications channel is chosen so that the return to the home channel on logout can
		// be seen.
		channels.clickOnItem(ChannelItem.NOTIFICATION);
		main.clickOnSettings(null);
		SettingsActivity settings = host.waitFor(SettingsActivity.class, 10000);

		settings.findViewById(R.id.article_text_size).performClick();
		SeekBarDialog size = (SeekBarDialog) ShadowDialog.getLatestDialog();
		// The user drags the bar to the middle: 15 + 50 / 10.
		size.onProgressChanged((SeekBar) size.findViewById(R.id.seek_bar), 50, true);
		size.findViewById(R.id.ok).performClick();
		settings.findViewById(R.id.image_load_mode_layout).performClick();
		ListView modes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
		shadowOf(modes).populateItems();
		// Item 1 of the mode list is the Wi-Fi-only mode, as the label check below confirms.
		modes.performItemClick(modes.getChildAt(1), 1, 1);
		assertEquals("正文字号：20.0", text(settings, R.id.article_text_size));
		assertEquals("仅Wi-Fi下自动加载", text(settings, R.id.image_load_mode));

		settings.findViewById(R.id.logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// After the logout is confirmed, settings closes and the main screen is on top again.
		assertSame(main, host.settle(500, 10000));
		assertFalse(TestSupport.inject(UserService.class).isLoggedIn());
		assertEquals(ChannelItem.MAIN, channels.getCurrentChannel());
		// Logging out also stops the offline download service.
		assertEquals(OfflineDownloadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

		// Both settings outlive the logout. Robolectric's network is a mobile one: the article
		// keeps its images until one is tapped.
		ArticlePage page = PageDriver.page(PageDriver.openFromList(host, 0));
		JsonNode content = PageDriver.load(page);
		assertEquals(20.0, content.path("fontSize").asDouble(), 0);
		// Automatic image loading is off, so no image has been replaced after half a second.
		assertFalse(content.path("autoLoadImage").asBoolean());
		String image = content.path("imageIds").get(0).asText();
		host.settle(500, 3000);
		assertNull(PageDriver.js(page, "replaceImageSrc"));
		// Tapping an image sends loadImage with its id; the page then gets replaceImageSrc with
		// that id and a non-empty source.
		PageDriver.callBack(page, "loadImage", "{\"imageId\":\"" + image + "\"}");
		TestSupport.idleUntil(() -> PageDriver.js(page, "replaceImageSrc") != null, 10000);
		assertEquals(image, PageDriver.js(page, "replaceImageSrc").get(0).asText());
		assertFalse(PageDriver.js(page, "replaceImageSrc").get(1).asText().isEmpty());
	}

	/**
	 * Reads the text of a TextView found by id on the given screen.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
