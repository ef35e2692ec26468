/*
 * Part of the backend stand-in (not the real server): settings, offline download, push and app downloads.
 * Offline download asks for the same channel pages as the channel list (StartRoutes) and the
 * article contents of the article area, so it needs no route of its own here.
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class SettingRoutes {
	/** A logged-in user's devices subscribe to this topic plus the user's name; StubServer.publish sends there. */
	static final String USER_TOPIC_PREFIX = "user/";
	/** Every device subscribes to its own topic, this plus its client id. */
	static final String DEVICE_TOPIC_PREFIX = "device/";
	/** MQTT 3.1 allows client ids of at most 23 characters. */
	private static final int MAX_CLIENT_ID_LENGTH = 23;
	/**
	 * The APK that download paths serve: built by aapt for the app's package at the newest
	 * version (1.2) and signed by jarsigner with a stand-in key (CN=Stand-in, O=Qualeto).
	 */
	private static final String APK_RESOURCE = "/app.apk";

	static void register(final StubServer s) {
		// Where and how the device connects for push. Each call gives the device a new password,
		// which the broker checks; the topics follow the session's user.
		s.route("GET", "push/conn_info", request -> {
			String device = request.param("device_id");
			if (device == null || device.isEmpty()) {
				request.status = 400;
				return "device_id is required";
			}
			Broker broker = s.broker(new Broker.ClientCheck() {
				@Override
				public boolean isValid(String clientId, String userName, byte[] password) {
					return isPushClient(s, clientId, userName, password);
				}

				@Override
				public void connected(String clientId, boolean connected) {
					connection(s, clientId, connected, null);
				}

				@Override
				public void subscribed(String clientId, String topic) {
					connection(s, clientId, true, topic);
				}
			});
			String clientId = clientId(device);
			String password = UUID.randomUUID().toString().replace("-", "");
			ObjectNode client = s.object();
			client.put("device", device);
			client.put("userName", clientId);
			client.put("password", password);
			synchronized (s) {
				pushClients(s).put(clientId, client);
			}

			ObjectNode result = s.object();
			result.put("server", broker.address());
			result.put("clientId", clientId);
			ArrayNode topics = result.putArray("topics");
			topics.add(DEVICE_TOPIC_PREFIX + clientId);
			if (request.session != null && request.session.userName != null) {
				topics.add(USER_TOPIC_PREFIX + request.session.userName);
			}
			result.put("userName", clientId);
			result.put("password", password);
			return result;
		});

		// The new version's APK, at the path the update info names (newestApp.downloadPath).
		s.route("GET", "/download/*", request -> {
			String downloadPath = s.data.path("newestApp").path("downloadPath").asText();
			InputStream in = StubServer.class.getResourceAsStream(APK_RESOURCE);
			if (!request.path.equals("/" + downloadPath) || in == null) {
				request.status = 404;
				return "no such file: " + request.path;
			}
			try {
				return IOUtils.toByteArray(in);
			} finally {
				in.close();
			}
		});

		// ACRA's crash reports (ErrorSender): every field it posts is kept, in arrival order.
		s.route("POST", "android/crash-report", request -> {
			if (request.param("stack_trace") == null) {
				request.status = 400;
				return "stack_trace is required";
			}
			ObjectNode report = s.object();
			for (Map.Entry<String, String> e : request.params.entrySet()) {
				report.put(e.getKey(), e.getValue());
			}
			if (request.session != null && request.session.userName != null) {
				report.put("userName", request.session.userName);
			}
			synchronized (s) {
				if (!s.data.has("crashReports")) {
					s.data.putArray("crashReports");
				}
				s.array("crashReports").add(report);
			}
			ObjectNode result = s.object();
			result.put("success", true);
			return result;
		});
	}

	/** "q" and the first 22 hex digits of the MD5 of the device id: stable per device, 23 characters. */
	static String clientId(String device) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(device.getBytes(StandardCharsets.UTF_8));
			String hex = String.format("%032x", new BigInteger(1, md5));
			return ("q" + hex).substring(0, MAX_CLIENT_ID_LENGTH);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The broker's check: the client id, user name and password that push/conn_info last gave. */
	static boolean isPushClient(StubServer s, String clientId, String userName, byte[] password) {
		synchronized (s) {
			JsonNode client = s.data.path("pushClients").path(clientId);
			return !client.isMissingNode() && password != null
					&& client.path("userName").asText().equals(userName)
					&& client.path("password").asText().equals(new String(password, StandardCharsets.UTF_8));
		}
	}

	/**
	 * data.pushConnections: {client id: {connects, connected, topics}}, how often each device has
	 * connected and what it listens to now. A connect starts a clean session with no topics.
	 */
	static void connection(StubServer s, String clientId, boolean connected, String topic) {
		synchronized (s) {
			if (!s.data.has("pushConnections")) {
				s.data.putObject("pushConnections");
			}
			ObjectNode connections = (ObjectNode) s.data.get("pushConnections");
			ObjectNode client = connections.has(clientId) ? (ObjectNode) connections.get(clientId) : connections.putObject(clientId);
			if (topic != null) {
				((ArrayNode) client.get("topics")).add(topic);
				return;
			}
			client.put("connects", client.path("connects").asInt() + (connected ? 1 : 0));
			client.put("connected", connected);
			client.putArray("topics");
		}
	}

	private static ObjectNode pushClients(StubServer s) {
		if (!s.data.has("pushClients")) {
			s.data.putObject("pushClients");
		}
		return (ObjectNode) s.data.get("pushClients");
	}

	/** The message a push carries, as PushService hands it to the app's AbsMessageReceiver. */
	static String pushMessage(StubServer s, String type, String text) {
		ObjectNode message = s.object();
		message.put("pushType", "NOTIFICATION");
		message.put("notificationType", type);
		message.put("message", text);
		return message.toString();
	}
}
