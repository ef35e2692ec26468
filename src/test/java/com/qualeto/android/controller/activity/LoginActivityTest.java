/*
 * Tests login, registration, loss of session and logout through the screens that start them,
 * against users seeded in the stub server. Before each test the app is launched and must reach
 * MainActivity, and UserService is then taken from the injector to read the logged-in user. Each
 * step taps a screen control and then settles the host, so host.top() is the screen that step
 * opened. Web logins (Sina, QQ) are driven by fetching the server's authorize page over HTTP and
 * handing its redirect to the web view's client, since the web view loads no page itself. Results
 * are checked both in UserService and in the server's stored data.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

import java.net.URL;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Logging in (e-mail and password, Sina, QQ), registering, losing the session and logging out,
 * from the screens that start them, against the stand-in's seeded users.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Reassigned inside lostSessionLeadsBackToLogin after server() is called again.
	 */
	private StubServer server;
	private AppHost host;
	private UserService userService;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before any test; setUp calls server() again and keeps the instance it returns.
		TestSupport.server();
	}

	/**
	 * Settles with the wait and limit every step in this class uses, and returns the screen then
	 * on top.
	 */
	private Activity settle() throws Exception {
		return host.settle(800, 15000);
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		host = new AppHost();
		host.launch();
		// The cover stays at least 2 s.
		assertTrue(host.settle(2500, 30000) instanceof MainActivity);
		// Taken only after the launch has settled.
		userService = TestSupport.inject(UserService.class);
	}

	/** Taps the channel menu's row for the channel. */
	static void tapChannel(MainActivity main, ChannelItem channel) {
		// Static and package-visible so other tests can open a channel from the menu the same way.
		ChannelListFragment menu = main.getFragment(ChannelListFragment.class);
		ListView list = menu.getListView();
		ChannelListAdapter adapter = menu.getChannelListAdapter();
		// Searches the adapter for an item equal to the channel and clicks that row with its
		// position as both position and id; if none matches the test fails with the channel's
		// name.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (channel.equals(adapter.getItem(i))) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no channel " + channel);
	}

	/** Fills in the login form and presses the login button. */
	private void logIn(String email, String password) throws Exception {
		// Taps login on the screen on top and settles, so host.top() afterwards shows where the
		// login led.
		TestSupport.logInOnScreen(host.top(), email, password);
		settle();
	}

	@Test
	public void logInFromTheNotificationsChannel() throws Exception {
		tapChannel((MainActivity) host.top(), ChannelItem.NOTIFICATION);
		assertTrue(settle() instanceof LoginActivity);

		// Counting login posts before and after shows that a blank e-mail is rejected on the
		// screen without any request being sent.
		int posted = Collections.frequency(server.requestLog(), "POST login");
		logIn(" ", "secret1");
		assertEquals(host.top().getString(R.string.validation_email_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(posted, Collections.frequency(server.requestLog(), "POST login"));

		logIn("lin@example.com", "wrong-pass");
		// A wrong password shows the server's message and leaves the user on the login screen,
		// logged out.
		assertEquals("邮箱或密码不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof LoginActivity);
		assertFalse(userService.isLoggedIn());

		logIn("lin@example.com", "secret1");
		// A successful login returns to the main screen with lin's e-mail in UserService.
		assertTrue(host.top() instanceof MainActivity);
		assertEquals("lin@example.com", userService.getLoginUserInfo().getEmail());
	}

	/** The registration screen, as the login screen's register button opens it. */
	private RegistrationActivity openRegistration() throws Exception {
		// The login screen is opened first, and its register button then leads to the registration
		// screen.
		LoginActivity.startFrom(host.top());
		settle().findViewById(R.id.register_btn).performClick();
		return (RegistrationActivity) settle();
	}

	private static void fill(Activity activity, String screenName, String email, String password) {
		((EditText) activity.findViewById(R.id.screen_name)).setText(screenName);
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.password)).setText(password);
	}

	@Test
	public void registerChecksFieldsOnFocusLossThenLogsTheNewUserIn() throws Exception {
		RegistrationActivity registration = openRegistration();
		EditText screenName = (EditText) registration.findViewById(R.id.screen_name);
		// Focus must be on the name field before it moves away, because the name is only checked
		// when the field loses focus.
		screenName.requestFocus();
		screenName.setText("周明");
		registration.findViewById(R.id.email).requestFocus();
		// The taken-name toast comes from a background check, so it is polled for up to 10 s.
		TestSupport.idleUntil(() -> "该昵称已被使用".equals(ShadowToast.getTextOfLatestToast()), 10000);

		// The server's own checks: the first of its errors is shown.
		fill(registration, "小新", "zhou@example.com", "secret9");
		registration.findViewById(R.id.register_btn).performClick();
		settle();
		// The name is free but the e-mail belongs to an existing user, so the server's e-mail
		// error is the one shown.
		assertEquals("该邮箱已被注册", ShadowToast.getTextOfLatestToast());

		fill(registration, "小新", "xin@example.com", "secret9");
		registration.findViewById(R.id.register_btn).performClick();
		assertTrue(settle() instanceof MainActivity);
		assertEquals("小新", userService.getLoginUserInfo().getUser().getScreenName());
		assertEquals("xin@example.com", userService.getLoginUserInfo().getEmail());
		// The new user is stored at the server with the password entered.
		assertEquals("secret9", server.find("users", "email", "xin@example.com").get("password").asText());
	}

	@Test
	public void legacyLoginGoesToRegistrationWhichUpgradesTheAccount() throws Exception {
		LoginActivity.startFrom(host.top());
		settle();
		// A legacy account's login opens registration instead of logging in, with the e-mail
		// filled in.
		logIn("old@example.com", "secret4");
		assertTrue(host.top() instanceof RegistrationActivity);
		assertFalse(userService.isLoggedIn());
		assertEquals("old@example.com", ((EditText) host.top().findViewById(R.id.email)).getText().toString());

		fill(host.top(), "老用户", "old@example.com", "secret4");
		host.top().findViewById(R.id.register_btn).performClick();
		assertTrue(settle() instanceof MainActivity);
		assertEquals("老用户", userService.getLoginUserInfo().getUser().getScreenName());
		// Registering with the legacy e-mail clears the account's legacy flag at the server.
		assertFalse(server.find("users", "name", "old").get("legacy").asBoolean());
	}

	@Test
	public void registrationOfflineSaysNetworkError() throws Exception {
		RegistrationActivity registration = openRegistration();
		fill(registration, "小新", "xin@example.com", "secret9");
		// The network is removed only after the form is filled, so the failure happens when
		// register is tapped.
		shadowOf((ConnectivityManager) registration.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		registration.findViewById(R.id.register_btn).performClick();
		settle();
		assertEquals(registration.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// No user is stored for the e-mail when the request fails.
		assertNull(server.find("users", "email", "xin@example.com"));
	}

	@Test
	public void logInThroughTheSinaWebFlow() throws Exception {
		LoginActivity.startFrom(host.top());
		settle().findViewById(R.id.login_by_sina_btn).performClick();
		Activity connect = settle();
		assertTrue(connect instanceof WeiboConnectActivity);
		WebView web = (WebView) connect.findViewById(R.id.web_view);
		// The web view runs no page: the redirect its page would make goes to its client.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize(web, "")));
		assertTrue(settle() instanceof MainActivity);
		assertEquals("微博网友", userService.getLoginUserInfo().getUser().getScreenName());
		// The server stores the name it gave the Sina user under the sina entry.
		assertEquals("微博网友", server.data().path("appUserNames").path("sina").path("SINA").asText());
	}

	/** The stand-in's authorize page, fetched as a browser would; returns its redirect. */
	private static String authorize(WebView web, String extraParams) throws Exception {
		// Fetches the last URL the web view was told to load, plus extraParams, over plain HTTP.
		String page = IOUtils.toString(new URL(shadowOf(web).getLastLoadedUrl() + extraParams), "UTF-8");
		Matcher redirect = Pattern.compile("url=([^\"]+)\"").matcher(page);
		assertTrue(redirect.find());
		// Takes the redirect URL from the page and turns its HTML-escaped ampersands back, e.g.
		// url=cb?a=1&amp;b=2" gives cb?a=1&b=2.
		return redirect.group(1).replace("&amp;", "&");
	}

	@Test
	public void logInThroughQQAfterACancelledTry() throws Exception {
		LoginActivity.startFrom(host.top());
		Activity login = settle();
		login.findViewById(R.id.login_by_qq_btn).performClick();
		WebView web = (WebView) settle().findViewById(R.id.web_view);
		// With cancel=1 the redirect cancels the login: the login screen is back on top with the
		// cancelled toast.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize(web, "&cancel=1"));
		assertEquals(login, settle());
		assertEquals(login.getString(R.string.toast_weibo_authorize_cancelled), ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.login_by_qq_btn).performClick();
		web = (WebView) settle().findViewById(R.id.web_view);
		// The second try passes appUserName, which becomes the logged-in user's screen name.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize(web, "&appUserName=qq_reader"));
		assertTrue(settle() instanceof MainActivity);
		assertEquals("qq_reader", userService.getLoginUserInfo().getUser().getScreenName());
	}

	@Test
	public void lostSessionLeadsBackToLogin() throws Exception {
		TestSupport.login(host.top(), "lin@example.com", "secret1");
		// The ActivityManager shadow is set to report a task whose top activity is MainActivity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(host.top(), MainActivity.class);
		shadowOf((ActivityManager) host.top().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The cookie is read before the server is reset, to be matched against the error report
		// later.
		String cookie = TestSupport.inject(HttpHelper.class).getCookie();
		// After this, the cookie the app holds no longer matches a session at the server.
		server = TestSupport.server(); // the stand-in forgets every session

		((MainActivity) host.top()).clickOnMine(null);
		assertTrue(settle() instanceof LoginActivity);
		assertFalse(userService.isLoggedIn());
		assertEquals(host.top().getString(R.string.toast_relogin_require), ShadowToast.getTextOfLatestToast());
		// The report of the lost session carries its cookie and is stored at the stand-in.
		TestSupport.idleUntil(() -> cookie.equals(ACRA.getErrorReporter().getCustomData("cookie")), 10000);
		TestSupport.idleUntil(() -> {
			for (JsonNode report : server.data().path("crashReports")) {
				// A report counts only if its stack trace starts with the AuthenticationException
				// class name.
				if (report.path("stack_trace").asText().startsWith(HttpHelper.AuthenticationException.class.getName())) {
					return true;
				}
			}
			return false;
		}, 20000);
		// Backing out of the login screen leaves the page that asked, still standing.
		// (Both of the page's loads asked for login, so there may be two login screens.)
		while (host.top() instanceof LoginActivity) {
			host.back();
			settle();
		}
		assertTrue(host.top() instanceof UserActivity);
	}

	@Test
	public void logOutKeepsOnlyTheUndeletablePreferences() throws Exception {
		TestSupport.login(host.top(), "lin@example.com", "secret1");
		PreferencesHelper prefs = TestSupport.inject(PreferencesHelper.class);
		// Three preferences are stored before logout; two must survive it and the third must not.
		prefs.save(ImageLoadMode.NEVER, R.id.image_load_mode);
		prefs.save(true, R.id.show_recommendation_prompt);
		prefs.save("lin", "lastUser");

		userService.logoutAndClean();
		assertFalse(userService.isLoggedIn());
		// Logout also clears the HTTP cookie.
		assertNull(TestSupport.inject(HttpHelper.class).getCookie());
		assertEquals(ImageLoadMode.NEVER, prefs.get(ImageLoadMode.class, R.id.image_load_mode, null));
		assertEquals(Boolean.TRUE, prefs.get(Boolean.class, R.id.show_recommendation_prompt, null));
		assertNull(prefs.get(String.class, "lastUser", null));
		// Nothing is left for the next start to log in with.
		assertFalse(userService.updateAuthentication());

		LoginActivity.startFrom(host.top());
		settle();
		// A different user can then log in on the same run.
		logIn("zhou@example.com", "secret2");
		assertEquals("周明", userService.getLoginUserInfo().getUser().getScreenName());
	}

	@Test
	public void writingACommentLoggedOutLogsInThenReopensTheComposer() throws Exception {
		// The composer is started while logged out, carrying item i1.
		Intent compose = Utils.createIntent(host.top(), R.string.uri_comment_component, null).putExtra("itemId", "i1");
		host.start(compose, -1);
		assertTrue(settle() instanceof LoginActivity);
		logIn("lin@example.com", "secret1");
		Activity reopened = host.top();
		// After login the composer is opened again with the same itemId, and the user is now
		// logged in.
		assertTrue(reopened instanceof CommentActivity);
		assertEquals("i1", reopened.getIntent().getStringExtra("itemId"));
		assertTrue(userService.isLoggedIn());
	}
}
