package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.PageDriver;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Sharing an article from the article screen's share grid: the Sina/QQ share screen, WeChat
 * through the SDK stand-in, and the phone's SMS, e-mail and send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class ShareActivityTest {
	private static final String LINK = "http://www.newsapp.example/item/";
	private StubServer server;
	private AppHost host;
	private Activity article;
	private JsonNode item;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void launch() throws Exception {
		server = TestSupport.server();
		WXAPIFactory.reset();
		host = PageDriver.launch();
	}

	private void openArticle() throws Exception {
		article = PageDriver.openFromList(host, 0);
		PageDriver.load(PageDriver.page(article));
		item = server.find("items", "id", PageDriver.page(article).getItemId());
	}

	/** Opens the share grid and taps the target named nameRes; returns the grid's names. */
	private List<String> pick(int nameRes) {
		article.findViewById(R.id.share).performClick();
		GridView grid = (GridView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
		List<String> names = new ArrayList<String>();
		View picked = null;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView target = (TextView) grid.getAdapter().getView(i, null, grid);
			names.add(target.getText().toString());
			picked = target.getTag().equals(nameRes) ? target : picked;
		}
		picked.performClick();
		return names;
	}

	private static View find(View view, Class<?> type) {
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(view) ? view : null;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void sharesToSinaWithEditedTextAndAnAtUser() throws Exception {
		TestSupport.login(host.top(), "lin@example.com", "secret1");
		openArticle();
		assertEquals("[新浪微博, 腾讯微博, 微信好友, 微信朋友圈, 短信, 邮件, 更多]", pick(R.string.sina_weibo).toString());
		ShareActivity share = host.waitFor(ShareActivity.class, 10000);
		host.settle(500, 10000);
		assertEquals("分享到新浪微博", text(share, R.id.top_bar_title));
		assertEquals("分享", text(share, R.id.right_text_btn));
		String suggested = text(share, R.id.edit_box);
		assertTrue(suggested, suggested.startsWith("【" + item.path("metadata").asText() + "】"));
		assertTrue(suggested, suggested.endsWith(" " + LINK + item.path("id").asText()));
		assertEquals(String.valueOf(140 - Utils.getDisplayLength(suggested)), text(share, R.id.delete));
		assertEquals(View.VISIBLE, share.findViewById(R.id.img_flag).getVisibility());

		// The @-user picker puts "@name " at the cursor.
		EditText box = (EditText) share.findViewById(R.id.edit_box);
		box.setSelection(0);
		share.findViewById(R.id.at).performClick();
		host.waitFor(AtUserListActivity.class, 10000);
		ListView users = (ListView) host.settle(500, 10000).findViewById(R.id.at_user_list);
		String user = (String) users.getAdapter().getItem(0);
		users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
		assertTrue(host.settle(500, 10000) == share);
		box.getText().insert(box.getSelectionStart(), "好文推荐");
		assertEquals("@" + user + " 好文推荐" + suggested, box.getText().toString());

		share.findViewById(R.id.right_text_btn).performClick();
		assertTrue(host.settle(800, 10000) == article);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		JsonNode shared = server.data().path("shares").get(0);
		assertEquals("SINA", shared.path("app").asText());
		assertEquals("林小雨爱阅读", shared.path("appUserName").asText());
		assertEquals(box.getText().toString(), shared.path("content").asText());
		assertTrue(shared.path("img").asText().startsWith(server.url()));
	}

	@Test
	public void emptyAndTooLongTextsAreRefused() throws Exception {
		TestSupport.login(host.top(), "lin@example.com", "secret1");
		openArticle();
		pick(R.string.sina_weibo);
		ShareActivity share = host.waitFor(ShareActivity.class, 10000);
		host.settle(500, 10000);
		EditText box = (EditText) share.findViewById(R.id.edit_box);
		View send = share.findViewById(R.id.right_text_btn);

		// Clearing through the counter asks first.
		share.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertEquals("", box.getText().toString());
		assertFalse(send.isEnabled());
		// A lone space has no length as the counter counts it: refused as empty.
		box.setText(" ");
		assertTrue(send.isEnabled());
		send.performClick();
		assertEquals("分享内容不能为空", ShadowToast.getTextOfLatestToast());
		box.setText(StringUtils.repeat("长", 141));
		assertEquals("-1", text(share, R.id.delete));
		send.performClick();
		assertEquals("分享内容不能超过140个字", ShadowToast.getTextOfLatestToast());
		assertTrue(host.settle(500, 5000) == share);
		assertEquals(0, server.data().path("shares").size());
	}

	@Test
	public void unlinkedAccountsAuthorizeFirst() throws Exception {
		// Anonymous, Sina: the web authorization logs in with the weibo account.
		openArticle();
		pick(R.string.sina_weibo);
		ShareActivity share = host.waitFor(ShareActivity.class, 10000);
		host.settle(500, 10000);
		assertEquals("授权", text(share, R.id.right_text_btn));
		share.findViewById(R.id.right_text_btn).performClick();
		authorizeInWebView(host.waitFor(WeiboConnectActivity.class, 10000));
		assertTrue(host.settle(800, 15000) == share);
		assertEquals("微博网友", TestSupport.inject(UserService.class).getLoginUserInfo().getUser().getScreenName());
		assertEquals("分享", text(share, R.id.right_text_btn));
		share.findViewById(R.id.right_text_btn).performClick();
		assertTrue(host.settle(800, 10000) == article);

		// Logged in, QQ not linked yet: the web authorization links it.
		pick(R.string.qq_weibo);
		share = host.waitFor(ShareActivity.class, 10000);
		host.settle(500, 10000);
		share.findViewById(R.id.right_text_btn).performClick();
		authorizeInWebView(host.waitFor(WeiboOAuthActivity.class, 10000));
		assertTrue(host.settle(800, 15000) == share);
		share.findViewById(R.id.right_text_btn).performClick();
		assertTrue(host.settle(800, 10000) == article);

		JsonNode shares = server.data().path("shares");
		assertEquals("SINA 微博网友", shares.get(0).path("app").asText() + " " + shares.get(0).path("appUserName").asText());
		assertEquals("QQ QQ网友", shares.get(1).path("app").asText() + " " + shares.get(1).path("appUserName").asText());
	}

	/** The web view runs no page: fetch the stand-in's authorize page and hand on its redirect. */
	private static void authorizeInWebView(Activity authorize) throws Exception {
		WebView web = (WebView) authorize.findViewById(R.id.web_view);
		String page = IOUtils.toString(new URL(shadowOf(web).getLastLoadedUrl()), "UTF-8");
		Matcher redirect = Pattern.compile("url=([^\"]+)\"").matcher(page);
		assertTrue(redirect.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect.group(1).replace("&amp;", "&")));
	}

	@Test
	public void sendsToWeChatThroughTheSdk() throws Exception {
		openArticle();
		pick(R.string.share_weixin);
		SendMessageToWX.Req chat = (SendMessageToWX.Req) WXAPIFactory.SENT_REQUESTS.get(0);
		assertEquals("wxsiteapp", WXAPIFactory.REGISTERED_APP_IDS.get(0));
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals(item.path("metadata").asText(), chat.message.title);
		assertEquals(LINK + item.path("id").asText(), ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
		String firstParagraph = server.data().path("contents").path(item.path("id").asText()).path("paragraphs").get(0).asText();
		assertTrue(chat.message.description, chat.message.description.startsWith(firstParagraph.replaceAll("<[^>]*>", "")));
		assertTrue(chat.message.thumbData.length > 0);

		// Moments need a recent enough WeChat, and any share needs one installed.
		WXAPIFactory.SUPPORT_API = false;
		pick(R.string.share_pengyouquan);
		assertEquals("微信版本过低，不支持分享到朋友圈", ShadowToast.getTextOfLatestToast());
		WXAPIFactory.SUPPORT_API = true;
		pick(R.string.share_pengyouquan);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.SENT_REQUESTS.get(1)).scene);
		WXAPIFactory.INSTALLED = false;
		pick(R.string.share_weixin);
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		assertEquals(2, WXAPIFactory.SENT_REQUESTS.size());
	}

	@Test
	public void sendsBySmsMailAndTheSystem() throws Exception {
		openArticle();
		String title = "【" + item.path("metadata").asText() + "】";
		String link = " " + LINK + item.path("id").asText();
		Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		ResolveInfo messaging = new ResolveInfo();
		messaging.activityInfo = new android.content.pm.ActivityInfo();
		messaging.activityInfo.packageName = "com.example.sms";
		messaging.activityInfo.name = "Compose";
		shadowOf(article.getPackageManager()).addResolveInfoForIntent(sms, messaging);
		shadowOf(article).clearNextStartedActivities();

		pick(R.string.share_sms);
		Intent sent = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		String body = sent.getStringExtra("sms_body");
		assertTrue(body, body.startsWith(title) && body.endsWith(link) && body.length() <= 134);

		// No mail app here.
		pick(R.string.share_email);
		assertEquals("没有找到可以打开链接的邮件", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(article).getNextStartedActivity());

		pick(R.string.share_more);
		Intent chooser = shadowOf(article).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(item.path("metadata").asText(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(title) && text.endsWith(link) && text.length() > body.length());
	}
}
