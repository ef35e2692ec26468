package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import java.net.URLEncoder;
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
	private UserActivity mine;

	/** The gallery: every picked image is the file at path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		/** MediaStore.scanFile, as Intent calls it for a camera's output file. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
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
		Robolectric.setupContentProvider(Gallery.class, "media");
	}

	/** Logs in, opens my page and its header button. */
	private AccountSettingActivity openAccountSettings(String email, String password) throws Exception {
		TestSupport.login(host.top(), email, password);
		((MainActivity) host.top()).clickOnMine(null);
		mine = host.waitFor(UserActivity.class, 15000);
		host.settle(500, 10000);
		mine.clickOnButton(null);
		AccountSettingActivity account = host.waitFor(AccountSettingActivity.class, 10000);
		host.settle(500, 10000);
		return account;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The top bar's back arrow. */
	private Activity leave(Activity activity) throws Exception {
		activity.findViewById(R.id.top_bar_back).performClick();
		return host.settle(800, 15000);
	}

	private static File picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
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
		menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, entry);
		return entries.toString();
	}

	private byte[] uploaded(String imageName) {
		return Base64.getDecoder().decode(server.data().path("avatars").path(imageName).asText());
	}

	@Test
	public void avatarFromTheGalleryIsCroppedUploadedAndShownOnMyPage() throws Exception {
		AccountSettingActivity account = openAccountSettings("lin@example.com", "secret1");
		assertEquals("登录邮箱：lin@example.com\n昵称：林小雨\n个人简介：爱读科技新闻",
				text(account, R.id.email) + "\n" + text(account, R.id.screen_name) + "\n" + text(account, R.id.description));
		Gallery.path = picture(new File(account.getCacheDir(), "picked.png"), 300, 200).getPath();

		// No camera here: the menu only picks.
		assertEquals("从相册选择", chooseAvatarFrom(account, 0));
		Intent chooser = shadowOf(account).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		host.settle(800, 10000);

		byte[] png = uploaded("lin-1.png");
		assertEquals("\u0089PNG", new String(png, 0, 4, "ISO-8859-1"));
		assertEquals(120, ByteBuffer.wrap(png, 16, 8).getInt());
		assertEquals(120, ByteBuffer.wrap(png, 20, 4).getInt());
		Bitmap shown = ((BitmapDrawable) ((ImageView) account.findViewById(R.id.avatar)).getDrawable()).getBitmap();
		assertEquals(120, shown.getWidth());
		assertFalse(shown.isRecycled());

		// My page reloads and shows the avatar the stand-in now serves.
		assertTrue(leave(account) == mine);
		TestSupport.idleUntil(() -> server.requestLog().contains("GET /profile_images/blin-1.png"), 10000);
		assertEquals("lin-1.png", TestSupport.inject(UserService.class).getLoginUserInfo().getUser().getImageName());
	}

	@Test
	public void avatarFromTheCameraTakesANewFileEachTime() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Capture";
		shadowOf(host.top().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		AccountSettingActivity account = openAccountSettings("lin@example.com", "secret1");

		assertEquals("从相册选择 拍照", chooseAvatarFrom(account, 1));
		Intent capture = shadowOf(account).getNextStartedActivityForResult().intent;
		File first = picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 480, 640);
		long taken = first.length();
		shadowOf(account).receiveResult(capture, Activity.RESULT_OK, null);
		host.settle(800, 10000);
		assertEquals(120, ByteBuffer.wrap(uploaded("lin-1.png"), 16, 4).getInt());

		Thread.sleep(5);
		chooseAvatarFrom(account, 1);
		capture = shadowOf(account).getNextStartedActivityForResult().intent;
		File second = picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 64, 64);
		assertFalse(first.equals(second));
		assertEquals(taken, first.length());
		shadowOf(account).receiveResult(capture, Activity.RESULT_OK, null);
		host.settle(800, 10000);
		assertEquals(120, ByteBuffer.wrap(uploaded("lin-2.png"), 20, 4).getInt());
	}

	@Test
	public void underscoreScreenNameChangesOnceAndShowsEverywhere() throws Exception {
		server.find("users", "name", "zhou").put("screenName", "_zhou");
		AccountSettingActivity account = openAccountSettings("zhou@example.com", "secret2");
		account.findViewById(R.id.screen_name).performClick();
		ScreenNameSettingActivity rename = host.waitFor(ScreenNameSettingActivity.class, 10000);
		EditText box = (EditText) rename.findViewById(R.id.edit_box);
		assertEquals("_zhou", box.getText().toString());

		box.setText("");
		rename.findViewById(R.id.right_text_btn).performClick();
		assertTrue(host.settle(800, 10000) == rename);
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		box.setText("老周");
		rename.findViewById(R.id.right_text_btn).performClick();
		assertTrue(host.settle(800, 10000) == account);
		assertEquals("昵称：老周", text(account, R.id.screen_name));
		assertFalse(account.findViewById(R.id.screen_name).hasOnClickListeners());
		assertEquals("老周", server.find("users", "name", "zhou").path("screenName").asText());

		// My page opens again under the new name, through the new session.
		leave(account);
		UserActivity renamed = host.waitFor(UserActivity.class, 10000);
		TestSupport.idleUntil(() -> host.screenText().contains("老周"), 10000);
		assertFalse(host.screenText().contains("_zhou"));
		assertEquals("老周", TestSupport.inject(UserService.class).getLoginUserInfo().getUser().getScreenName());
	}

	@Test
	public void profileIsSavedThroughTheStandIn() throws Exception {
		AccountSettingActivity account = openAccountSettings("lin@example.com", "secret1");
		account.findViewById(R.id.description).performClick();
		ProfileSettingActivity profile = host.waitFor(ProfileSettingActivity.class, 10000);
		EditText box = (EditText) profile.findViewById(R.id.edit_box);
		assertEquals("爱读科技新闻", box.getText().toString());

		// The box holds at most the 70 characters the stand-in takes.
		box.setText(new String(new char[71]).replace('\0', '长'));
		assertEquals(70, box.length());
		box.setText("爱读书，也爱跑步");
		profile.findViewById(R.id.right_text_btn).performClick();
		assertTrue(host.settle(800, 10000) == account);
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		assertEquals("个人简介：爱读书，也爱跑步", text(account, R.id.description));
		assertEquals("爱读书，也爱跑步", server.find("users", "name", "lin").path("description").asText());
	}

	@Test
	public void linksSinaThroughTheWebFlowThenOpensItsSyncSettings() throws Exception {
		AccountSettingActivity account = openAccountSettings("zhou@example.com", "secret2");
		account.findViewById(R.id.account_binding).performClick();
		WeiboBindingActivity binding = host.waitFor(WeiboBindingActivity.class, 10000);
		host.settle(500, 10000);
		assertEquals("绑定 绑定", text(binding, R.id.sina_weibo) + " " + text(binding, R.id.qq_weibo));

		// This build's package has no Sina SSO, so the web page authorizes.
		binding.findViewById(R.id.sina_weibo).performClick();
		authorizeInWebView(host.waitFor(WeiboOAuthActivity.class, 10000), "&appUserName=" + URLEncoder.encode("周明的微博", "UTF-8"));
		WeiboSettingActivity setting = host.waitFor(WeiboSettingActivity.class, 15000);
		host.settle(500, 10000);
		assertEquals("周明的微博", server.data().path("appUserNames").path("zhou").path("SINA").asText());
		assertEquals("新浪微博", text(setting, R.id.top_bar_title));
		assertTrue(((SettingCheckBox) setting.findViewById(R.id.like_article)).isChecked());

		assertTrue(leave(setting) == binding);
		assertEquals("同步设置 绑定", text(binding, R.id.sina_weibo) + " " + text(binding, R.id.qq_weibo));

		// QQ authorizes through its web page too.
		binding.findViewById(R.id.qq_weibo).performClick();
		authorizeInWebView(host.waitFor(WeiboOAuthActivity.class, 10000), "");
		setting = host.waitFor(WeiboSettingActivity.class, 15000);
		assertEquals("腾讯微博", text(setting, R.id.top_bar_title));
		assertEquals("QQ网友", server.data().path("appUserNames").path("zhou").path("QQ").asText());
		leave(setting);
		assertTrue(leave(binding) == account);
		leave(account);
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
	}

	/** The web view runs no page: fetch the stand-in's authorize page and hand on its redirect. */
	private static void authorizeInWebView(Activity authorize, String query) throws Exception {
		WebView web = (WebView) authorize.findViewById(R.id.web_view);
		String page = IOUtils.toString(new URL(shadowOf(web).getLastLoadedUrl() + query), "UTF-8");
		Matcher redirect = Pattern.compile("url=([^\"]+)\"").matcher(page);
		assertTrue(redirect.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect.group(1).replace("&amp;", "&")));
	}

	@Test
	public void syncSettingsAreSavedAndReadBack() throws Exception {
		AccountSettingActivity account = openAccountSettings("lin@example.com", "secret1");
		account.findViewById(R.id.account_binding).performClick();
		WeiboBindingActivity binding = host.waitFor(WeiboBindingActivity.class, 10000);
		host.settle(500, 10000);
		binding.findViewById(R.id.sina_weibo).performClick();
		WeiboSettingActivity setting = host.waitFor(WeiboSettingActivity.class, 10000);
		host.settle(500, 10000);
		SettingCheckBox like = (SettingCheckBox) setting.findViewById(R.id.like_article);
		SettingCheckBox likeComment = (SettingCheckBox) setting.findViewById(R.id.like_comment);
		assertTrue(like.isChecked() && ((SettingCheckBox) setting.findViewById(R.id.comment)).isChecked());
		assertFalse(likeComment.isChecked());
		assertEquals("简洁：我喜欢了《标题》", text(setting, R.id.display_style));

		likeComment.setChecked(true);
		host.settle(800, 10000);
		JsonNode saved = server.data().path("appSettings").path("lin").path("SINA");
		assertTrue(saved.path("syncCommentLike").asBoolean());
		// The settings make every first-action prompt unnecessary.
		TestSupport.idleUntil(() -> server.data().path("prompts").path("lin").size() == 3, 10000);

		setting.findViewById(R.id.sync_like_item_down_layout).performClick();
		Dialog styles = ShadowDialog.getLatestDialog();
		assertEquals("喜欢文章的同步方式", ((TextView) styles.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) styles.findViewById(R.id.selection_list);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		host.settle(800, 10000);
		assertEquals("detailed", saved.path("likeFormat").asText());
		like.setChecked(false);
		host.settle(800, 10000);
		assertEquals(View.GONE, setting.findViewById(R.id.sync_like_item_down_layout).getVisibility());
		assertFalse(saved.path("syncLike").asBoolean());

		leave(setting);
		binding.findViewById(R.id.sina_weibo).performClick();
		setting = host.waitFor(WeiboSettingActivity.class, 10000);
		host.settle(500, 10000);
		assertFalse(((SettingCheckBox) setting.findViewById(R.id.like_article)).isChecked());
		assertTrue(((SettingCheckBox) setting.findViewById(R.id.like_comment)).isChecked());
		assertEquals("详细：标题、摘要和链接", text(setting, R.id.display_style));
	}
}
