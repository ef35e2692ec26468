/*
 * Tests the account settings screen that opens from the logged-in user's own page, against the
 * stub server. launch resets the server's data, starts the app and registers Media as the "media"
 * content provider. openAccountSettings then logs in, opens the user page and presses its header
 * button. Gallery picks and camera shots are simulated by answering the activity's next
 * started-for-result intent with receiveResult, using Media or a freshly written PNG. Uploads are
 * checked by decoding the PNG header the server stored, and Weibo linking fetches the server's
 * authorize page itself, then passes its redirect to the web view client.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.SettingCheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Account settings from my user page: the avatar, the screen name, the profile, the weibo links
 * and their sync settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingActivityTest {
	private StubServer server;
	private AppHost host;
	/**
	 * Kept so a test can check that backing out of the settings returns to this very page
	 * instance.
	 */
	private UserActivity mine;

	/** The phone's media store: a picked image is the file at path; a scanned file stays a file. */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself, so tests reach it only
		 * through the class. Each test that picks an image sets it first.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The single row holds one value, so the caller's projection must name exactly one
			// column; MatrixCursor rejects a row whose length differs from its columns.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The method name is ignored and arg is read as a file path: "/cache/a.png" comes back
			// as a file Uri for that path under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		// @formatter:off
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		// @formatter:on
	}

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void launch() throws Exception {
		server = TestSupport.server();
		host = new AppHost();
		host.launch();
		host.settle(2500, 30000);
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/** Logs in, opens my page and its header button. */
	private AccountSettingActivity openAccountSettings(String email, String password) throws Exception {
		// Logs in from whatever activity is on top after launch, which is cast to MainActivity
		// next, so launch must have settled on the main screen.
		TestSupport.login(host.top(), email, password);
		((MainActivity) host.top()).clickOnMine(null);
		mine = host.waitFor(UserActivity.class, 15000);
		host.settle(500, 10000);
		mine.clickOnButton(null);
		return host.waitFor(AccountSettingActivity.class, 10000);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the view, then waits for the screen of the type. */
	private <T extends Activity> T tap(Activity activity, int id, Class<T> next) throws Exception {
		activity.findViewById(id).performClick();
		T shown = host.waitFor(next, 15000);
		host.settle(500, 10000);
		return shown;
	}

	private static File picture(File file, int width, int height) throws Exception {
		// mkdirs lets the picture be written where the camera intent points even when its
		// directories don't exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A new ARGB_8888 bitmap is fully transparent, and PNG is lossless, so the quality value
		// has no effect. The file is simply a blank image of the given size.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Taps the avatar row and the menu entry; returns the menu's entries. */
	private String chooseAvatarFrom(Activity account, int entry) {
		account.findViewById(R.id.layout_item_avatar).performClick();
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < menu.getCount(); i++) {
			entries.append(i > 0 ? " " : "").append(menu.getAdapter().getItem(i));
		}
		// The click passes a null view and uses the entry as both position and id, so the menu's
		// listener must work without the row view.
		menu.performItemClick(null, entry, entry);
		return entries.toString();
	}

	/** The type and size in the PNG header of the avatar the stand-in keeps. */
	private String uploaded(String imageName) {
		// The server keeps each avatar base64-encoded under its image name.
		ByteBuffer png = ByteBuffer.wrap(Base64.getDecoder().decode(server.data().path("avatars").path(imageName).asText()));
		// Bytes 1 to 3 of the PNG signature spell "PNG", and the IHDR width and height are
		// big-endian ints at offsets 16 and 20, which is ByteBuffer's default order. A 120 by 120
		// upload therefore reads "PNG 120x120".
		return new String(png.array(), 1, 3) + " " + png.getInt(16) + "x" + png.getInt(20);
	}

	@Test
	public void avatarFromTheGalleryIsCroppedUploadedAndShownOnMyPage() throws Exception {
		AccountSettingActivity account = openAccountSettings("lin@example.com", "secret1");
		assertEquals("登录邮箱：lin@example.com 昵称：林小雨 个人简介：爱读科技新闻",
				text(account, R.id.email) + " " + text(account, R.id.screen_name) + " " + text(account, R.id.description));
		// The picked picture is 300 by 200, and the upload asserted below is 120 by 120, so the
		// app reduces it to that square size.
		Media.path = picture(new File(account.getCacheDir(), "picked.png"), 300, 200).getPath();
		// No camera here: the menu only picks.
		assertEquals("从相册选择", chooseAvatarFrom(account, 0));
		// This answers the gallery intent that the avatar menu started with a content URI, which
		// Media resolves to path.
		shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		TestSupport.idleUntil(() -> server.data().path("avatars").has("lin-1.png"), 10000);
		assertEquals("PNG 120x120", uploaded("lin-1.png"));
		host.settle(500, 5000);
		Bitmap shown = ((BitmapDrawable) ((ImageView) account.findViewById(R.id.avatar)).getDrawable()).getBitmap();
		assertEquals(120, shown.getWidth());
		// The bitmap on screen must still be usable after the upload has finished with the image.
		assertFalse(shown.isRecycled());

		// My page reloads and shows the avatar the stand-in now serves.
		assertTrue(tap(account, R.id.top_bar_back, UserActivity.class) == mine);
		// The server's request log shows the page fetching the new image by its served path.
		TestSupport.idleUntil(() -> server.requestLog().contains("GET /profile_images/blin-1.png"), 10000);
		assertEquals("lin-1.png", TestSupport.inject(UserService.class).getLoginUserInfo().getUser().getImageName());
	}

	/** A picked file that is no image: the failure toast, no upload. */
	@Test
	public void pickedFileThatIsNoImageShowsTheFailureToast() throws Exception {
		// Robolectric's bitmap factory otherwise accepts any bytes as an image; switching that off
		// makes the text file fail to decode.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		AccountSettingActivity account = openAccountSettings("lin@example.com", "secret1");
		File notes = new File(account.getCacheDir(), "notes.txt");
		IOUtils.write("just text", new FileOutputStream(notes), "UTF-8");
		Media.path = notes.getPath();
		chooseAvatarFrom(account, 0);
		shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		// No wait is needed here: the toast is already showing once receiveResult returns.
		assertEquals(account.getString(R.string.toast_pick_avatar_fail), ShadowToast.getTextOfLatestToast());
	}

	/** A provider whose rows have no file path column. */
	public static class NoPath extends Media {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only an _id column exists, so looking up a path column finds nothing and the pick
			// has to fail.
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
			cursor.addRow(new Object[] {9});
			return cursor;
		}
	}

	@Test
	public void pickedImageWithoutAFilePathShowsTheFailureToast() throws Exception {
		Robolectric.setupContentProvider(NoPath.class, "nopath");
		AccountSettingActivity account = openAccountSettings("lin@example.com", "secret1");
		chooseAvatarFrom(account, 0);
		shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://nopath/9")));
		assertEquals(account.getString(R.string.toast_pick_avatar_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void avatarFromTheCameraTakesANewFileEachTime() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = camera.activityInfo.name = "camera";
		// Once a capture intent resolves, the avatar menu offers the camera as its second entry,
		// as the next assertion shows.
		shadowOf(host.top().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		AccountSettingActivity account = openAccountSettings("lin@example.com", "secret1");

		assertEquals("从相册选择 拍照", chooseAvatarFrom(account, 1));
		// The portrait 480 by 640 shot is also stored at 120 by 120.
		File first = capture(account, 480, 640);
		long taken = first.length();
		assertEquals("PNG 120x120", uploaded("lin-1.png"));
		Thread.sleep(5);
		chooseAvatarFrom(account, 1);
		// The second capture asks for a different output file, and the first file keeps its
		// length.
		assertFalse(first.equals(capture(account, 64, 64)));
		assertEquals(taken, first.length());
		assertEquals("PNG 120x120", uploaded("lin-2.png"));
	}

	/** Plays the camera: writes a picture where it was asked to and answers OK. */
	private File capture(Activity account, int width, int height) throws Exception {
		Intent capture = shadowOf(account).getNextStartedActivityForResult().intent;
		File file = picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, height);
		// The count is taken before answering, so the wait below ends on this capture's upload and
		// not on an earlier one.
		int uploads = server.data().path("avatars").size();
		// The data intent is null, as it is from a camera that was given EXTRA_OUTPUT; the app has
		// to read the file it named.
		shadowOf(account).receiveResult(capture, Activity.RESULT_OK, null);
		TestSupport.idleUntil(() -> server.data().path("avatars").size() > uploads, 10000);
		return file;
	}

	@Test
	public void underscoreScreenNameChangesOnceAndShowsEverywhere() throws Exception {
		// The server's copy of the seeded user is given an underscore screen name before login,
		// and the rename box shows it.
		server.find("users", "name", "zhou").put("screenName", "_zhou");
		AccountSettingActivity account = openAccountSettings("zhou@example.com", "secret2");
		ScreenNameSettingActivity rename = tap(account, R.id.screen_name, ScreenNameSettingActivity.class);
		EditText box = (EditText) rename.findViewById(R.id.edit_box);
		assertEquals("_zhou", box.getText().toString());
		box.setText("");
		rename.findViewById(R.id.right_text_btn).performClick();
		// An empty name is refused with a toast while the rename screen stays open; the wait polls
		// until that toast appears.
		TestSupport.idleUntil(() -> "昵称不能为空".equals(ShadowToast.getTextOfLatestToast()), 10000);
		box.setText("老周");
		tap(rename, R.id.right_text_btn, AccountSettingActivity.class);
		assertEquals("昵称：老周", text(account, R.id.screen_name));
		// After a rename the row has no click listener, so the name can't be changed from here a
		// second time.
		assertFalse(account.findViewById(R.id.screen_name).hasOnClickListeners());
		assertEquals("老周", server.find("users", "name", "zhou").path("screenName").asText());

		// My page opens again under the new name, through the new session.
		account.findViewById(R.id.top_bar_back).performClick();
		host.settle(1000, 15000);
		TestSupport.idleUntil(() -> host.screenText().contains("老周"), 10000);
		// The page shows only the new name, and the old underscore name is nowhere on screen.
		assertFalse(host.screenText().contains("_zhou"));
		assertEquals("老周", TestSupport.inject(UserService.class).getLoginUserInfo().getUser().getScreenName());
	}

	@Test
	public void profileIsSavedThroughTheStandIn() throws Exception {
		AccountSettingActivity account = openAccountSettings("lin@example.com", "secret1");
		ProfileSettingActivity profile = tap(account, R.id.description, ProfileSettingActivity.class);
		EditText box = (EditText) profile.findViewById(R.id.edit_box);
		assertEquals("爱读科技新闻", box.getText().toString());
		// The box holds at most the 70 characters the stand-in takes.
		box.setText(new String(new char[71]).replace('\0', '长'));
		assertEquals(70, box.length());
		box.setText("爱读书，也爱跑步");
		tap(profile, R.id.right_text_btn, AccountSettingActivity.class);
		// The profile screen finishes with RESULT_OK, and the account screen then shows the new
		// text.
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		assertEquals("个人简介：爱读书，也爱跑步", text(account, R.id.description));
		assertEquals("爱读书，也爱跑步", server.find("users", "name", "lin").path("description").asText());
	}

	/** The web view runs no page: fetch the stand-in's authorize page and hand on its redirect. */
	private void authorizeInWebView() throws Exception {
		WebView web = (WebView) host.waitFor(WeiboOAuthActivity.class, 10000).findViewById(R.id.web_view);
		// The server's page redirects through a url= value in its markup, and the regex takes
		// everything up to the closing quote.
		Matcher redirect = Pattern.compile("url=([^\"]+)\"").matcher(IOUtils.toString(new URL(shadowOf(web).getLastLoadedUrl()), "UTF-8"));
		assertTrue(redirect.find());
		// The HTML-escaped ampersands are turned back into & before the URL goes to the client, as
		// a browser would do when following the link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect.group(1).replace("&amp;", "&"));
	}

	@Test
	public void linksWeiboThroughTheWebFlowThenOpensItsSyncSettings() throws Exception {
		AccountSettingActivity account = openAccountSettings("zhou@example.com", "secret2");
		WeiboBindingActivity binding = tap(account, R.id.account_binding, WeiboBindingActivity.class);
		// Both platforms start out unlinked.
		assertEquals("绑定 绑定", text(binding, R.id.sina_weibo) + " " + text(binding, R.id.qq_weibo));
		// This build's package has no Sina SSO, so the web page authorizes.
		binding.findViewById(R.id.sina_weibo).performClick();
		authorizeInWebView();
		WeiboSettingActivity setting = host.waitFor(WeiboSettingActivity.class, 15000);
		assertEquals("新浪微博", text(setting, R.id.top_bar_title));
		// The server records the linked account's display name per user and platform.
		assertEquals("微博网友", server.data().path("appUserNames").path("zhou").path("SINA").asText());
		tap(setting, R.id.top_bar_back, WeiboBindingActivity.class);
		// After linking, the first platform's row switches to sync settings, while the second
		// still offers linking.
		assertEquals("同步设置 绑定", text(binding, R.id.sina_weibo) + " " + text(binding, R.id.qq_weibo));

		binding.findViewById(R.id.qq_weibo).performClick();
		authorizeInWebView();
		setting = host.waitFor(WeiboSettingActivity.class, 15000);
		assertEquals("腾讯微博", text(setting, R.id.top_bar_title));
		assertEquals("QQ网友", server.data().path("appUserNames").path("zhou").path("QQ").asText());
		tap(setting, R.id.top_bar_back, WeiboBindingActivity.class);
		tap(binding, R.id.top_bar_back, AccountSettingActivity.class);
		account.findViewById(R.id.top_bar_back).performClick();
		// Backing out after a link leaves RESULT_OK on the account screen.
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
	}

	@Test
	public void syncSettingsAreSavedAndReadBack() throws Exception {
		AccountSettingActivity account = openAccountSettings("lin@example.com", "secret1");
		WeiboBindingActivity binding = tap(account, R.id.account_binding, WeiboBindingActivity.class);
		WeiboSettingActivity setting = tap(binding, R.id.sina_weibo, WeiboSettingActivity.class);
		SettingCheckBox like = (SettingCheckBox) setting.findViewById(R.id.like_article);
		SettingCheckBox likeComment = (SettingCheckBox) setting.findViewById(R.id.like_comment);
		// The seed syncs article likes and comments but not comment likes, and it uses the concise
		// style.
		assertTrue(like.isChecked() && ((SettingCheckBox) setting.findViewById(R.id.comment)).isChecked());
		assertFalse(likeComment.isChecked());
		assertEquals("简洁：我喜欢了《标题》", text(setting, R.id.display_style));

		// Each check below reads the server's stored settings for this user and this platform.
		JsonNode saved = server.data().path("appSettings").path("lin").path("SINA");
		likeComment.setChecked(true);
		// Saved, and the settings make every first-action prompt unnecessary.
		TestSupport.idleUntil(() -> saved.path("syncCommentLike").asBoolean()
				&& server.data().path("prompts").path("lin").size() == 3, 10000);
		setting.findViewById(R.id.sync_like_item_down_layout).performClick();
		ListView styles = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
		// Item 1 of the selection dialog is the detailed style, which the server stores as
		// "detailed".
		styles.performItemClick(styles.getAdapter().getView(1, null, styles), 1, 1);
		TestSupport.idleUntil(() -> "detailed".equals(saved.path("likeFormat").asText()), 10000);
		like.setChecked(false);
		// Turning off article-like sync hides the style row that belongs to it.
		assertEquals(View.GONE, setting.findViewById(R.id.sync_like_item_down_layout).getVisibility());
		TestSupport.idleUntil(() -> !saved.path("syncLike").asBoolean(), 10000);

		tap(setting, R.id.top_bar_back, WeiboBindingActivity.class);
		// Reopening the screen shows all three changes as saved.
		setting = tap(binding, R.id.sina_weibo, WeiboSettingActivity.class);
		assertFalse(((SettingCheckBox) setting.findViewById(R.id.like_article)).isChecked());
		assertTrue(((SettingCheckBox) setting.findViewById(R.id.like_comment)).isChecked());
		assertEquals("详细：标题、摘要和链接", text(setting, R.id.display_style));
	}
}
