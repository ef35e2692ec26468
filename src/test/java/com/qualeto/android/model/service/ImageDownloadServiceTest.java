package com.qualeto.android.model.service;

import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static android.provider.MediaStore.MediaColumns.DATA;
import static android.provider.MediaStore.MediaColumns.DATE_ADDED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.GalleryActivity;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.PageDriver;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class ImageDownloadServiceTest {
	private StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void reset() throws Exception {
		server = TestSupport.server();
	}

	@Test
	public void imagesReplaceTheirPlaceholdersAndOpenInTheGalleryToBeSaved() throws Exception {
		AppHost host = PageDriver.launch();
		ArticlePage page = PageDriver.page(PageDriver.openFromList(host, 0));
		JsonNode content = PageDriver.load(page);
		// Images load automatically under the default preference; the next test turns this off.
		assertTrue(content.path("autoLoadImage").asBoolean());
		String imageId = content.path("imageIds").get(0).asText();
		byte[] image = replacedImage(page, imageId);
		// The local file must hold exactly what the server serves for this image and item.
		assertArrayEquals(IOUtils.toByteArray(new URL(server.url() + "app/mobile/image/" + imageId + ".mb?i="
				+ page.getItemId())), image);

		PageDriver.callBack(page, "showImageInGallery", "{'imageId':'" + imageId + "'}");
		Activity gallery = host.settle(1000, 10000);
		assertTrue(gallery instanceof GalleryActivity);
		String shown = host.screenText();
		// The gallery opens at the first of the article's images, e.g. "1/3" for three.
		assertTrue(shown.contains("1/" + content.path("imageIds").size()));
		assertTrue(shown.contains(server.data().path("contents").path(page.getItemId()).path("imageDescriptions")
				.path(imageId).asText()));
		ViewGroup pager = (ViewGroup) gallery.findViewById(R.id.gallery_pager);
		// Saving needs the first page to show a decoded bitmap.
		TestSupport.idleUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable, 10000);
		ShadowContentResolver resolver = shadowOf(gallery.getContentResolver());
		((GalleryActivity) gallery).clickOnSave(null);
		// The format filled with an empty argument gives the fixed start of the success toast;
		// whatever it appends is ignored.
		TestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(
				gallery.getString(R.string.toast_img_save_success, "")), 10000);
		ContentValues saved = resolver.getInsertStatements().get(0).getContentValues();
		// DATE_ADDED is in seconds, not milliseconds; the check allows a minute either way.
		assertEquals(System.currentTimeMillis() / 1000, saved.getAsLong(DATE_ADDED), 60);
		Cursor row = gallery.getContentResolver().query(EXTERNAL_CONTENT_URI, new String[] {DATA}, null, null, null);
		assertTrue(row.moveToFirst() && new File(row.getString(0)).length() > 0);
		row.close();
	}

	@Test
	public void withoutAutoLoadingAnImageLoadsWhenTapped() throws Exception {
		// Saved before launch so that the app reads NEVER from the start.
		TestSupport.inject(PreferencesHelper.class).save(ImageLoadMode.NEVER, R.id.image_load_mode);
		AppHost host = PageDriver.launch();
		ArticlePage page = PageDriver.page(PageDriver.openFromList(host, 0));
		JsonNode content = PageDriver.load(page);
		assertFalse(content.path("autoLoadImage").asBoolean());
		// Gives an image time to arrive; none may reach the page before the tap.
		host.settle(1000, 3000);
		assertNull(PageDriver.js(page, "replaceImageSrc"));
		String imageId = content.path("imageIds").get(0).asText();
		PageDriver.callBack(page, "loadImage", "{'imageId':'" + imageId + "'}");
		assertTrue(replacedImage(page, imageId).length > 0);
	}

	@Test
	public void aPageOpenedAgainAfterCleanGetsTheImageTappedOnIt() throws Exception {
		// running signals that the first handoff has begun; release holds it there until clean()
		// and the second submit are done.
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		List<String> shown = new CopyOnWriteArrayList<String>();
		ArticlePage closed = new ArticlePage(RuntimeEnvironment.getApplication(), null) {
			@Override
			public void replaceImageSrc(String imageId, String localImageName) {
				running.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		ArticlePage reopened = new ArticlePage(RuntimeEnvironment.getApplication(), null) {
			@Override
			public void replaceImageSrc(String imageId, String localImageName) {
				shown.add(imageId);
			}
		};
		ImageDownloadService service = new ImageDownloadService(RuntimeEnvironment.getApplication(),
				TestSupport.inject(HttpHelper.class));
		// The article screen goes while its image is still being handed to the page.
		service.submit("i1", "p1", closed);
		assertTrue(running.await(10, TimeUnit.SECONDS));
		// Cleans while the first page's handoff is still blocked.
		service.clean();
		// Same image, new page: the new submit must not be dropped as a duplicate of the cleaned
		// one.
		service.submit("i1", "p10", reopened);
		release.countDown();
		// The reopened page must get the call for its own submit.
		TestSupport.idleUntil(() -> shown.contains("p10"), 10000);
	}

	/** Waits for the page to get the image's local file, and reads it. */
	private static byte[] replacedImage(ArticlePage page, String imageId) throws Exception {
		// The image arrives asynchronously; the call's arguments are the image id, then the local
		// file path.
		TestSupport.idleUntil(() -> PageDriver.js(page, "replaceImageSrc") != null, 10000);
		JsonNode replaced = PageDriver.js(page, "replaceImageSrc");
		assertEquals(imageId, replaced.get(0).asText());
		return FileUtils.readFileToByteArray(new File(replaced.get(1).asText()));
	}
}
