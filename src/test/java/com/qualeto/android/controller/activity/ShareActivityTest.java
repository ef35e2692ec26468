package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.PageDriver;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.net.URL;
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

/** Sharing an article from the article screen's share grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class ShareActivityTest {
	private StubServer server;
	private AppHost host;
	private Activity article;
	private JsonNode item;
	private String title;
	private String link;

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
		title = item.path("metadata").asText();
		link = " http://www.newsapp.example/item/" + item.path("id").asText();
	}

	/** Taps the share grid's target named nameRes; returns the grid's names. */
	private String pick(int nameRes) throws Exception {
		article.findViewById(R.id.share).performClick();
		ViewGroup container = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.container);
		GridView grid = (GridView) container.getChildAt(container.getChildCount() - 1);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView target = (TextView) grid.getAdapter().getView(i, null, grid);
			names.append(target.getText()).append(' ');
			if (target.getTag().equals(nameRes)) {
				target.performClick();
			}
		}
		host.settle(500, 10000);
		return names.toString().trim();
	}

	/** The share screen, once it shows the suggested text and its button. */
	private ShareActivity shareScreen() throws Exception {
		ShareActivity share = host.waitFor(ShareActivity.class, 10000);
		TestSupport.idleUntil(() -> text(share, R.id.edit_box).length() > 0 && text(share, R.id.right_text_btn).length() > 0, 10000);
		return share;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void sharesToSinaWithEditedTextAndAnAtUser() throws Exception {
		TestSupport.login(host.top(), "lin@example.com", "secret1");
		openArticle();
		assertEquals("新浪微博 腾讯微博 微信好友 微信朋友圈 短信 邮件 更多", pick(R.string.sina_weibo));
		ShareActivity share = shareScreen();
		assertEquals("分享到新浪微博 分享", text(share, R.id.top_bar_title) + " " + text(share, R.id.right_text_btn));
		String suggested = text(share, R.id.edit_box);
		assertTrue(suggested, suggested.startsWith("【" + title + "】") && suggested.endsWith(link));
		assertEquals(View.VISIBLE, share.findViewById(R.id.img_flag).getVisibility());

		// The @-user picker puts "@name " at the cursor.
		EditText box = (EditText) share.findViewById(R.id.edit_box);
		box.setSelection(0);
		share.findViewById(R.id.at).performClick();
		ListView users = (ListView) host.waitFor(AtUserListActivity.class, 10000).findViewById(R.id.at_user_list);
		TestSupport.idleUntil(() -> users.getCount() > 0, 10000);
		String user = (String) users.getAdapter().getItem(0);
		users.performItemClick(null, 0, 0);
		host.waitFor(ShareActivity.class, 10000);
		box.getText().insert(box.getSelectionStart(), "好文推荐");
		assertEquals("@" + user + " 好文推荐" + suggested, box.getText().toString());

		share.findViewById(R.id.right_text_btn).performClick();
		host.waitFor(ArticleActivity.class, 10000);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		JsonNode shared = server.data().path("shares").get(0);
		assertEquals("SINA 林小雨爱阅读", shared.path("app").asText() + " " + shared.path("appUserName").asText());
		assertEquals(box.getText().toString(), shared.path("content").asText());
		assertTrue(shared.path("img").asText().startsWith(server.url()));
	}

	@Test
	public void emptyAndTooLongTextsAreRefused() throws Exception {
		TestSupport.login(host.top(), "lin@example.com", "secret1");
		openArticle();
		pick(R.string.sina_weibo);
		ShareActivity share = shareScreen();
		EditText box = (EditText) share.findViewById(R.id.edit_box);
		View send = share.findViewById(R.id.right_text_btn);
		// Clearing through the counter asks first.
		share.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertEquals(0, box.length());
		assertFalse(send.isEnabled());
		// A lone space has no length as the counter counts it: refused as empty.
		box.setText(" ");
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
	public void anonymousReaderAuthorizesFirst() throws Exception {
		openArticle();
		pick(R.string.sina_weibo);
		ShareActivity share = shareScreen();
		assertEquals("授权", text(share, R.id.right_text_btn));
		share.findViewById(R.id.right_text_btn).performClick();
		// No Sina SSO in this build: the web page logs in with the weibo account. It runs no
		// script here, so fetch it and hand its redirect on.
		WebView web = (WebView) host.waitFor(WeiboConnectActivity.class, 10000).findViewById(R.id.web_view);
		Matcher redirect = Pattern.compile("url=([^\"]+)\"").matcher(IOUtils.toString(new URL(shadowOf(web).getLastLoadedUrl()), "UTF-8"));
		assertTrue(redirect.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect.group(1).replace("&amp;", "&"));
		host.waitFor(ShareActivity.class, 15000);
		TestSupport.idleUntil(() -> text(share, R.id.right_text_btn).equals("分享"), 10000);
		share.findViewById(R.id.right_text_btn).performClick();
		host.waitFor(ArticleActivity.class, 10000);
		assertEquals("微博网友", server.data().path("shares").get(0).path("appUserName").asText());
	}

	@Test
	public void sendsToWeChatThroughTheSdk() throws Exception {
		openArticle();
		pick(R.string.share_weixin);
		SendMessageToWX.Req chat = (SendMessageToWX.Req) WXAPIFactory.SENT_REQUESTS.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession + title + link, chat.scene + chat.message.title + " "
				+ ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
		assertTrue(chat.message.description.length() > 0 && chat.message.thumbData.length > 0);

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
	public void sendsBySmsAndSaysWhenNoMailAppIsThere() throws Exception {
		openArticle();
		ResolveInfo messaging = new ResolveInfo();
		messaging.activityInfo = new ActivityInfo();
		messaging.activityInfo.packageName = messaging.activityInfo.name = "sms";
		shadowOf(article.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), messaging);
		shadowOf(article).clearNextStartedActivities();
		pick(R.string.share_sms);
		String sms = shadowOf(article).getNextStartedActivity().getStringExtra("sms_body");
		assertTrue(sms, sms.startsWith("【" + title + "】") && sms.endsWith(link) && sms.length() <= 134);
		pick(R.string.share_email);
		assertEquals("没有找到可以打开链接的邮件", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(article).getNextStartedActivity());
	}
}
