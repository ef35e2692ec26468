package com.qualeto.android.model.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.qualeto.android.TestSupport;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;
import com.qualeto.model.service.JacksonMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * The lower layers against the stand-in: the anonymous session, the update check, the offline
 * guard and the ProcessItem-keyed maps.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
	private StubServer server;
	private HttpHelper httpHelper;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		httpHelper = TestSupport.inject(HttpHelper.class);
	}

	@Test
	public void anonymousSessionIsCarriedAndSurvivesRestart() throws Exception {
		final UserService userService = TestSupport.inject(UserService.class);
		TestSupport.inject(AuthenticateTask.class).execute();
		// The session is set up asynchronously; its cookie appears once authentication returns.
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return httpHelper.getCookie() != null;
			}
		}, 10000);
		String cookie = httpHelper.getCookie();
		// The session cookie carries a quoted uid value.
		assertTrue(cookie.contains("uid=\""));
		assertEquals(1, server.sessionCount());

		// A later request carries the cookie: the stand-in knows the session and sends no new one.
		assertEquals("NEWEST", httpHelper.get("android/update", Collections.<String, Object>singletonMap("v", "1.0"),
				Collections.singletonList("mobileAppUpdateInfo")).get("mobileAppUpdateInfo").get("versionState").asText());

		// A new UserService, as after a restart, reads the session back from its file.
		HttpHelper restarted = new HttpHelper(TestSupport.inject(JacksonMapper.class), TestSupport.inject(NetworkHelper.class));
		UserService again = new UserService(RuntimeEnvironment.getApplication(), restarted, TestSupport.inject(FileHelper.class),
				TestSupport.inject(PreferencesHelper.class), TestSupport.inject(NetworkHelper.class),
				TestSupport.inject(JacksonMapper.class), null);
		assertTrue(again.checkAuthentication());
		assertEquals(cookie, restarted.getCookie());
		// The restored session carries the device id of the first UserService.
		assertEquals(userService.getDeviceId(), again.getAppUserInfo().getIdentifier());
	}

	@Test
	public void updateStateComesFromTheVersionSent() throws Exception {
		// Before the server's newest version is raised, 1.0 counts as newest.
		assertEquals(MobileVersionState.NEWEST, update("1.0").getVersionState());
		server.data().with("newestApp").put("version", "1.2");
		MobileAppUpdateInfo info = update("1.0");
		// 1.0 is below the newest, 1.2, but at or above the minimum, so it is still supported.
		assertEquals(MobileVersionState.SUPPORT, info.getVersionState());
		assertEquals("1.2", info.getNewestVersion());
		assertNotNull(info.getDownloadUrl());
		server.data().with("newestApp").put("minimumVersion", "1.1");
		// A minimum of 1.1 is above 1.0, so the update becomes mandatory.
		assertEquals(MobileVersionState.MUST_UPDATE, update("1.0").getVersionState());
	}

	private MobileAppUpdateInfo update(String version) throws Exception {
		return httpHelper.get("android/update", Collections.<String, Object>singletonMap("v", version),
				new TypeReference<MobileAppUpdateInfo>() {
				}, "mobileAppUpdateInfo");
	}

	@Test
	public void offlineFailsBeforeAnySocket() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the helper must refuse the call itself.
		shadowOf(cm).setActiveNetworkInfo(null);
		int before = server.requestLog().size();
		try {
			httpHelper.post("first", new HashMap<String, Object>());
			fail();
		} catch (HttpHelper.NetworkErrorException e) {
			// OFFLINE is a single shared instance, so it is compared by identity.
			assertSame(HttpHelper.NetworkErrorException.OFFLINE, e);
		}
		// An unchanged log size shows that no request reached the server.
		assertEquals(before, server.requestLog().size());
	}

	@Test
	public void processItemKeyedMapsReadBack() throws Exception {
		JacksonMapper mapper = TestSupport.inject(JacksonMapper.class);
		Map<ProcessItem, Boolean> states = new HashMap<ProcessItem, Boolean>();
		// Keys with null fields must survive the JSON round trip.
		states.put(new ProcessItem(null, "sc1", "科技"), true);
		states.put(new ProcessItem("c2", "i5", null), false);
		Map<ProcessItem, Boolean> read = mapper.fromJson(mapper.toJson(states),
				new TypeReference<Map<ProcessItem, Boolean>>() {
				});
		assertEquals(states, read);
		// A key built without the third value still finds the entry stored with one.
		assertTrue(read.get(new ProcessItem(null, "sc1", null)));
	}
}
