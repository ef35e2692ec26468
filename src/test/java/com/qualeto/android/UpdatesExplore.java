package com.qualeto.android;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.model.domain.ChannelItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatesExplore {
	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	static void clickChannel(MainActivity main, ChannelItem channel) {
		ChannelListFragment f = main.getFragment(ChannelListFragment.class);
		ChannelListAdapter a = f.getChannelListAdapter();
		ListView lv = f.getListView();
		for (int i = 0; i < a.getCount(); i++) {
			if (channel.equals(a.getItem(i))) {
				lv.performItemClick(a.getView(i, null, lv), i, i);
				return;
			}
		}
		throw new AssertionError("no channel " + channel);
	}

	static void clickRow(ListView lv, int pos) {
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
	}

	@Test
	public void messages() throws Exception {
		TestSupport.server();
		AppHost host = new AppHost();
		host.launch();
		MainActivity main = (MainActivity) host.settle(2000, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
		// 12 more messages from zhou
		com.qualeto.android.controller.fragment.NotificationTabFragment tab;
		clickChannel(main, ChannelItem.NOTIFICATION);
		host.settle(1000, 20000);
		main.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.private_msg_tab).performClick();
		host.settle(1000, 20000);
		System.out.println("== PRIVATE TAB:\n" + host.screenText());
		ListView chats = (ListView) main.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.chat_info_list);
		System.out.println("chat rows " + chats.getAdapter().getCount());
		clickRow(chats, 3);
		Activity chat = host.settle(1000, 20000);
		System.out.println("== CHAT " + chat + ":\n" + host.screenText());
		android.widget.EditText box = (android.widget.EditText) chat.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.message_edit_box);
		box.setText("你好呀");
		chat.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.send).performClick();
		host.settle(1000, 20000);
		System.out.println("== CHAT after send:\n" + host.screenText());
		host.back();
		host.settle(1000, 20000);
		System.out.println("== back:\n" + host.screenText());
		System.out.println("requests: " + TestSupport.server().requestLog());
	}

	static View byText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { View f = byText(((android.view.ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
		return null;
	}

	static String listText(ListView lv) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			b.append(i).append(": ");
			collect(v, b);
			b.append("\n");
		}
		return b.toString();
	}
	static void collect(View v, StringBuilder b) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append(" | ");
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), b);
	}

	@Test
	public void chatPaging() throws Exception {
		stub.StubServer s = TestSupport.server();
		org.codehaus.jackson.node.ArrayNode msgs = s.array("messages");
		for (int i = 1; i <= 15; i++) {
			org.codehaus.jackson.node.ObjectNode m = msgs.addObject();
			m.put("id", "x" + i); m.put("senderId", i % 2 == 0 ? "u1" : "u2"); m.put("receiverId", i % 2 == 0 ? "u2" : "u1");
			m.put("content", "消息" + i); m.put("creationTime", 1719000000000L + i * 1000L); m.put("read", true); m.putArray("deletedBy");
		}
		AppHost host = new AppHost();
		host.launch();
		MainActivity main = (MainActivity) host.settle(2000, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
		android.os.Bundle b = new android.os.Bundle();
		b.putString("screenName", "周明");
		host.start(com.qualeto.android.util.Utils.createIntent(main, com.qualeto.android.SITE.app_ewvREMV.R.string.uri_message_detail_component, b), 43);
		Activity chat = host.settle(1000, 20000);
		com.qualeto.android.view.XListView list = (com.qualeto.android.view.XListView) chat.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.msg_list);
		System.out.println("== CHAT first page:\n" + listText(list));
		android.widget.EditText box = (android.widget.EditText) chat.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.message_edit_box);
		box.setText("新消息A");
		chat.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.send).performClick();
		host.settle(1000, 20000);
		list.fakePullRefresh();
		host.settle(1000, 20000);
		System.out.println("== CHAT after send + older:\n" + listText(list));
		list.fakePullRefresh();
		host.settle(1000, 20000);
		System.out.println("== CHAT older again:\n" + listText(list) + "\n" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// empty message
		box.setText("   ");
		chat.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.send).performClick();
		host.settle(500, 5000);
		System.out.println("empty -> error " + box.getError());
		box.setText("");
		chat.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.send).performClick();
		host.settle(500, 5000);
		System.out.println("empty2 -> error " + box.getError());
		StringBuilder big = new StringBuilder(); for (int i = 0; i < 301; i++) big.append('字');
		box.setText(big);
		chat.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.send).performClick();
		host.settle(500, 5000);
		System.out.println("301 -> toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// delete a bubble
		int before = list.getAdapter().getCount();
		View bubble = list.getAdapter().getView(3, null, list).findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.content_container);
		System.out.println("bubble tag " + bubble.getTag());
		((com.qualeto.android.controller.activity.BaseMessageDetailActivity) chat).deleteMessage(bubble);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView menu = (ListView) d.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.menu_list);
		System.out.println("menu: " + listText(menu));
		clickRow(menu, 0);
		host.settle(1000, 10000);
		System.out.println("== after delete " + before + " -> " + list.getAdapter().getCount() + "\n" + listText(list));
		System.out.println("requests: " + s.requestLog());
	}

	@Test
	public void feed() throws Exception {
		stub.StubServer s = TestSupport.server();
		AppHost host = new AppHost();
		host.launch();
		MainActivity main = (MainActivity) host.settle(2000, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
		clickChannel(main, ChannelItem.UPDATE);
		host.settle(1000, 20000);
		final com.qualeto.android.view.XListView list = (com.qualeto.android.view.XListView) main.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.update_list);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 3, 20000);
		System.out.println("== SITE:\n" + listText(list));
		java.io.File dir = main.getFilesDir();
		com.qualeto.android.model.helper.FileHelper fh = TestSupport.inject(com.qualeto.android.model.helper.FileHelper.class);
		System.out.println("files: " + fh.getCacheFile("site_updates", true) + " " + fh.getCacheFile("site_updates", true).exists()+ " " + fh.getCacheFile("friends_updates", true).exists());
		((View) main.getFragment(com.qualeto.android.controller.fragment.UpdateFragment.class).getView().findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.title).getParent()).performClick();
		Object uf = main.getFragment(com.qualeto.android.controller.fragment.UpdateFragment.class);
		java.lang.reflect.Field fpw = uf.getClass().getDeclaredField("topBarPopup"); fpw.setAccessible(true);
		System.out.println("frag popup " + fpw.get(uf) + " parent " + main.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.title).getParent());
		android.widget.PopupWindow pw = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("popup " + pw + " showing " + (pw == null ? null : pw.isShowing()));
		ListView pl = (ListView) pw.getContentView().findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.list);
		System.out.println("popup rows: " + listText(pl));
		clickRow(pl, 1);
		host.settle(1000, 20000);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 2 && !list.isRefreshing(), 20000);
		System.out.println("popup showing " + pw.isShowing());
		System.out.println("== FRIENDS:\n" + listText(list));
		org.codehaus.jackson.node.ObjectNode like = s.array("itemLikes").addObject();
		like.put("itemId", "i2"); like.put("userName", "zhou"); like.putNull("device"); like.put("time", System.currentTimeMillis());
		list.fakePullRefresh();
		host.settle(1000, 20000);
		TestSupport.idleUntil(() -> !list.isRefreshing(), 20000);
		System.out.println("== FRIENDS refreshed:\n" + listText(list) + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		System.out.println("loadmore enabled " + list.isLoadMoreEnabled());
		// comment menu on a comment row
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View c = row.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.comment_content);
			if (c != null && c.getVisibility() == View.VISIBLE && c.getTag() != null) {
				c.performClick();
				android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				ListView menu = (ListView) d.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.menu_list);
				System.out.println("comment menu row " + i + ": " + listText(menu));
				d.dismiss();
				break;
			}
		}
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.screen_name).performClick();
		System.out.println("user -> " + host.settle(1000, 10000));
		host.back(); host.settle(1000, 10000);
		View t = row.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.title);
		if (t == null || t.getVisibility() != View.VISIBLE) t = row.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.bottom_title);
		t.performClick();
		System.out.println("article -> " + host.settle(1000, 10000));
		host.back(); host.settle(1000, 10000);
		System.out.println("files: " + fh.getCacheFile("site_updates", true).exists()+ " " + fh.getCacheFile("friends_updates", true).exists());
		System.out.println("requests: " + s.requestLog());
	}

	static String as(String email, String password, String path, String... params) throws Exception {
		String base = System.getProperty("server.url") + "app/mobile/";
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(base + "login").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("email=" + email + "&password=" + password).getBytes("UTF-8"));
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
		c = (java.net.HttpURLConnection) new java.net.URL(base + path).openConnection();
		c.setRequestProperty("Cookie", cookie);
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void notifications() throws Exception {
		stub.StubServer s = TestSupport.server();
		AppHost host = new AppHost();
		host.launch();
		MainActivity main = (MainActivity) host.settle(2000, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
		System.out.println("comment: " + as("zhou@example.com", "secret2", "comment/add", "id", "i1", "c", "我也这么觉得", "rcid", "c1"));
		// restart main so init runs logged in
		android.content.Intent started;
		while ((started = org.robolectric.Shadows.shadowOf(main).getNextStartedService()) != null) System.out.println("service started before: " + started);
		com.qualeto.android.controller.activity.MainActivity.startFrom(main);
		host.settle(1000, 10000);
		main = (MainActivity) host.top();
		System.out.println("top " + main);
		started = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println("service started: " + started);
		org.robolectric.android.controller.ServiceController<com.qualeto.android.service.UnreadNotificationService> sc = org.robolectric.Robolectric.buildService(com.qualeto.android.service.UnreadNotificationService.class, started).create().startCommand(0, 1);
		host.settle(1500, 10000);
		com.qualeto.android.model.domain.AppUnreadNotificationCount cnt = ((com.qualeto.android.config.MainApplication) main.getApplication()).getUnreadNotificationCount();
		System.out.println("counts notif=" + cnt.getNotificationCount() + " msg=" + cnt.getNumMsg() + " fans=" + cnt.getNumFollowNotification() + " discuss=" + cnt.getDiscussGroupNotificationCount());
		ChannelListFragment clf = main.getFragment(ChannelListFragment.class);
		System.out.println("== MENU:\n" + listText(clf.getListView()));
		clickChannel(main, ChannelItem.NOTIFICATION);
		host.settle(1000, 20000);
		View nv = main.getFragment(com.qualeto.android.controller.fragment.NotificationTabFragment.class).getView();
		final ListView nl = (ListView) nv.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.notification_list);
		TestSupport.idleUntil(() -> nl.getAdapter().getCount() > 2, 20000);
		System.out.println("== AGG:\n" + listText(nl));
		System.out.println("counts after notif=" + cnt.getNotificationCount());
		View row = nl.getAdapter().getView(1, null, nl);
		row.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.title).performClick();
		System.out.println("title -> " + host.settle(1000, 10000));
		host.back(); host.settle(1000, 10000);
		nv.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.notification_history).performClick();
		Activity more = host.settle(1000, 10000);
		System.out.println("history -> " + more);
		final ListView hl = (ListView) more.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.notification_list);
		TestSupport.idleUntil(() -> hl.getAdapter().getCount() > 0, 20000);
		System.out.println("== HISTORY:\n" + listText(hl));
		View hrow = hl.getAdapter().getView(0, null, hl);
		hrow.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.avatar).performClick();
		System.out.println("avatar -> " + host.settle(1000, 10000));
		host.back(); host.settle(1000, 10000);
		TextView desc = (TextView) hrow.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.description);
		android.text.Spanned sp = (android.text.Spanned) desc.getText();
		for (android.text.style.ClickableSpan cs : sp.getSpans(0, sp.length(), android.text.style.ClickableSpan.class)) {
			System.out.println("span " + sp.subSequence(sp.getSpanStart(cs), sp.getSpanEnd(cs)));
			cs.onClick(desc);
			System.out.println("  -> " + host.settle(1000, 10000));
			if (host.top() != more) { host.back(); host.settle(1000, 10000); }
		}
		System.out.println("requests: " + s.requestLog());
	}

	@Test
	public void receivers() throws Exception {
		stub.StubServer s = TestSupport.server();
		AppHost host = new AppHost();
		host.launch();
		MainActivity main = (MainActivity) host.settle(2000, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
		clickChannel(main, ChannelItem.NOTIFICATION);
		host.settle(1000, 20000);
		View nv = main.getFragment(com.qualeto.android.controller.fragment.NotificationTabFragment.class).getView();
		nv.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.private_msg_tab).performClick();
		host.settle(1000, 20000);
		final ListView chats = (ListView) nv.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.chat_info_list);
		TestSupport.idleUntil(() -> chats.getAdapter().getCount() > 3, 10000);
		System.out.println("== CHATS:\n" + listText(chats));
		// long-press delete chat row 2 (陈思)
		View r = chats.getAdapter().getView(2, null, chats);
		chats.getOnItemLongClickListener().onItemLongClick(chats, r, 2, chats.getAdapter().getItemId(2));
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView menu = (ListView) d.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.menu_list);
		System.out.println("menu: " + listText(menu));
		clickRow(menu, 0);
		host.settle(1000, 10000);
		System.out.println("== CHATS after delete:\n" + listText(chats));
		// compose row
		chats.getAdapter().getView(1, null, chats).findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.write_private_msg).performClick();
		Activity rl = host.settle(1000, 10000);
		System.out.println("receivers -> " + rl);
		final ListView rlist = (ListView) rl.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.receiver_list);
		TestSupport.idleUntil(() -> rlist.getAdapter() != null && rlist.getAdapter().getCount() > 0, 10000);
		System.out.println("== RECEIVERS:\n" + listText(rlist));
		int svc = -1;
		for (int i = 0; i < rlist.getAdapter().getCount(); i++) if (listText(rlist).contains("无觅客服")) svc = i;
		for (int i = 0; i < rlist.getAdapter().getCount(); i++) {
			StringBuilder b = new StringBuilder(); collect(rlist.getAdapter().getView(i, null, rlist), b);
			if (b.toString().contains("无觅客服")) svc = i;
		}
		System.out.println("svc at " + svc);
		clickRow(rlist, svc);
		Activity chat = host.settle(1000, 10000);
		System.out.println("chat -> " + chat + "\n" + host.screenText());
		android.widget.EditText box = (android.widget.EditText) chat.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.message_edit_box);
		box.setText("应用有个小问题");
		chat.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.send).performClick();
		host.settle(1500, 10000);
		System.out.println("feedbacks: " + s.data().get("feedbacks"));
		System.out.println("last msg: " + s.array("messages").get(s.array("messages").size() - 1));
		host.back();
		host.settle(1000, 10000);
		System.out.println("top " + host.top());
		TestSupport.idleUntil(() -> !((com.qualeto.android.view.XListView) chats).isRefreshing(), 10000);
		System.out.println("== CHATS after chat:\n" + listText(chats));
		System.out.println("requests: " + s.requestLog());
	}

	@Test
	public void feed2() throws Exception {
		stub.StubServer s = TestSupport.server();
		AppHost host = new AppHost();
		host.launch();
		MainActivity main = (MainActivity) host.settle(2000, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
		clickChannel(main, ChannelItem.UPDATE);
		host.settle(500, 5000);
		com.qualeto.android.controller.fragment.UpdateFragment uf = main.getFragment(com.qualeto.android.controller.fragment.UpdateFragment.class);
		final com.qualeto.android.view.XListView list = (com.qualeto.android.view.XListView) uf.getView().findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.update_list);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 3 && !list.isRefreshing(), 20000);
		// load more on site
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.xlistview_footer_content).performClick();
		host.settle(1000, 10000);
		TestSupport.idleUntil(() -> !list.isLoadingMore(), 20000);
		System.out.println("site after more: " + (list.getAdapter().getCount() - 2) + " loadmore " + list.isLoadMoreEnabled());
		com.qualeto.android.model.helper.FileHelper fh = TestSupport.inject(com.qualeto.android.model.helper.FileHelper.class);
		java.io.File site = fh.getCacheFile("site_updates", true), friends = fh.getCacheFile("friends_updates", true);
		uf.showUpdateTypePopup();
		android.widget.PopupWindow pw = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		clickRow((ListView) pw.getContentView().findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.list), 1);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 3 && !list.isRefreshing(), 20000);
		String siteBefore = org.apache.commons.io.FileUtils.readFileToString(site, "UTF-8");
		String friendsBefore = org.apache.commons.io.FileUtils.readFileToString(friends, "UTF-8");
		// like a comment from the friends feed (row with comment_content of someone else)
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			View c = row.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.comment_content);
			if (c == null || c.getVisibility() != View.VISIBLE) c = row.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.like_commemt_content);
			if (c != null && c.getVisibility() == View.VISIBLE && c.getTag() instanceof com.qualeto.model.domain.mobile.MobileCommentDetail) {
				com.qualeto.model.domain.mobile.MobileCommentDetail cd = (com.qualeto.model.domain.mobile.MobileCommentDetail) c.getTag();
				if (cd.getComment().getUser().getScreenName().equals("林小雨")) continue;
				System.out.println("liking comment " + cd.getComment().getId() + " liked=" + cd.isLikedByLogin() + " count=" + cd.getLikeCount());
				c.performClick();
				android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				ListView menu = (ListView) d.findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.menu_list);
				System.out.println("menu " + listText(menu));
				clickRow(menu, 1);
				host.settle(1500, 10000);
				android.app.Dialog d2 = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				System.out.println("dialog after: " + (d2 == d ? "same" : d2) + " showing " + d2.isShowing());
				if (d2 != d && d2.isShowing()) { byText(d2.getWindow().getDecorView(), "知道了").performClick(); host.settle(1500, 10000); }
				System.out.println("after: liked=" + cd.isLikedByLogin() + " count=" + cd.getLikeCount());
				break;
			}
		}
		System.out.println("site cache changed " + !siteBefore.equals(org.apache.commons.io.FileUtils.readFileToString(site, "UTF-8")));
		System.out.println("friends cache changed " + !friendsBefore.equals(org.apache.commons.io.FileUtils.readFileToString(friends, "UTF-8")));
		uf.showUpdateTypePopup();
		clickRow((ListView) pw.getContentView().findViewById(com.qualeto.android.SITE.app_ewvREMV.R.id.list), 0);
		host.settle(1000, 10000);
		System.out.println("back to site: " + (list.getAdapter().getCount() - 2));
		System.out.println("requests: " + s.requestLog());
	}

	@Test
	public void explore() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		MainActivity main = (MainActivity) host.settle(2000, 30000);
		clickChannel(main, ChannelItem.UPDATE);
		host.settle(2000, 20000);
		System.out.println("== UPDATE (anon):\n" + host.screenText());
		TestSupport.login(main, "lin@example.com", "secret1");
		host.settle(1000, 10000);
		System.out.println("== top after login: " + host.top());
		main.clickOnUpdateType(null);
		host.settle(1000, 10000);
		System.out.println("== after clickOnUpdateType:\n" + host.screenText());
		clickChannel(main, ChannelItem.NOTIFICATION);
		host.settle(2000, 20000);
		System.out.println("== NOTIFICATION:\n" + host.screenText());
		System.out.println("requests: " + TestSupport.server().requestLog());
	}
}
