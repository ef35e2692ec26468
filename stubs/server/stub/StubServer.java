/*
 * Stand-in for the app's backend (not the real server): a small HTTP server on 127.0.0.1 that
 * keeps its state in memory, seeded from seed.json beside it, and serves the paths the app calls
 * under app/mobile/. Answers are computed from that state and the request.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class StubServer {
	public static final String API = "/app/mobile/";
	private static final Pattern UID = Pattern.compile("uid=\"([^\"]*)\"");
	/** Paths that answer whatever the state of the session their cookie names: a report comes just when one is lost. */
	private static final Set<String> SESSION_FREE = Collections.singleton("POST android/crash-report");

	final ObjectMapper mapper = new ObjectMapper();
	/** The seed, changed in place as requests come in. */
	ObjectNode data;
	/** Session token to the session: device and, once logged in, the user's name. */
	final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	private final List<String> requestLog = new ArrayList<String>();
	private HttpServer server;

	public interface Route {
		Object handle(Request request) throws IOException;
	}

	public static class Session {
		public final String token;
		public final String device;
		public String userName;

		Session(String token, String device) {
			this.token = token;
			this.device = device;
		}
	}

	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public final byte[] body;
		public final String contentType;
		public Session session;
		/** Set by a route to send a new session's cookie. */
		Session newSession;
		int status = 200;

		Request(String method, String path, byte[] body, String contentType) {
			this.method = method;
			this.path = path;
			this.body = body;
			this.contentType = contentType;
		}

		public String param(String name) {
			return params.get(name);
		}

		public int intParam(String name, int defaultValue) {
			String value = params.get(name);
			return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
		}
	}

	/** seed.json holds the shared data; each area may add its own top-level keys in seed-AREA.json. */
	private static final String[] SEEDS = {"seed.json", "seed-articles.json", "seed-contents.json",
			"seed-users.json", "seed-relations.json", "seed-comments.json", "seed-share.json",
			"seed-messages.json", "seed-discuss.json"};

	public StubServer() throws IOException {
		reset();
		BaseRoutes.register(this);
		StartRoutes.register(this);
		ArticleRoutes.register(this);
		ShareRoutes.register(this);
		CommentRoutes.register(this);
		UserRoutes.register(this);
		UpdateRoutes.register(this);
		SettingRoutes.register(this);
		DiscussRoutes.register(this);
		LoginRoutes.register(this);
	}

	/** Back to the seed: all changes and sessions are dropped. */
	public synchronized void reset() throws IOException {
		sessions.clear();
		data = mapper.createObjectNode();
		for (String seed : SEEDS) {
			InputStream in = StubServer.class.getResourceAsStream("/" + seed);
			if (in != null) {
				try {
					data.putAll((ObjectNode) mapper.readTree(in));
				} finally {
					in.close();
				}
			}
		}
	}

	public void route(String method, String path, Route route) {
		routes.put(method + " " + path, route);
	}

	public StubServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		synchronized (this) {
			if (broker != null) {
				broker.stop();
				broker = null;
			}
		}
	}

	/** The MQTT broker push goes through; SettingRoutes starts it on the first push/conn_info. */
	private Broker broker;

	/** The broker, started with the given check of connecting clients if it isn't running yet. */
	public synchronized Broker broker(Broker.ClientCheck authenticator) throws IOException {
		if (broker == null) {
			broker = new Broker(authenticator);
		}
		return broker;
	}

	/**
	 * Pushes a notification to the user's devices, for something that concerns the user (a follow,
	 * a comment on their comment). type is what the app opens: "FOLLOWED" the user's page, "" the
	 * notifications channel. Every push is kept in data.pushes; none is sent before a device asked
	 * for push/conn_info.
	 */
	public void publish(String userName, String type, String text) {
		Broker running;
		synchronized (this) {
			ObjectNode push = object();
			push.put("userName", userName);
			push.put("type", type);
			push.put("text", text);
			if (!data.has("pushes")) {
				data.putArray("pushes");
			}
			array("pushes").add(push);
			running = broker;
		}
		if (running != null) {
			running.publish(SettingRoutes.USER_TOPIC_PREFIX + userName, SettingRoutes.pushMessage(this, type, text));
		}
	}

	/** The address that the app's server.url setting takes, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized List<String> requestLog() {
		return new ArrayList<String>(requestLog);
	}

	public Session newSession(Request request, String device) {
		Session session = new Session(UUID.randomUUID().toString(), device);
		synchronized (sessions) {
			sessions.put(session.token, session);
		}
		request.newSession = session;
		return session;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			Request request = new Request(exchange.getRequestMethod(),
					path.startsWith(API) ? path.substring(API.length()) : path, body, contentType);
			parseParams(exchange.getRequestURI().getRawQuery(), request.params);
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				parseParams(new String(body, StandardCharsets.UTF_8), request.params);
			}
			synchronized (this) {
				requestLog.add(request.method + " " + request.path);
			}
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			boolean lost = false;
			if (cookie != null) {
				Matcher m = UID.matcher(cookie);
				if (m.find()) {
					synchronized (sessions) {
						request.session = sessions.get(m.group(1));
					}
					lost = request.session == null;
				}
			}
			Route route = routes.get(request.method + " " + request.path);
			if (route == null) {
				route = routes.get(request.method + " " + request.path.replaceFirst("/[^/]+$", "/*"));
			}
			Object result;
			if (lost && !SESSION_FREE.contains(request.method + " " + request.path)) {
				// A cookie this server never gave, or one it dropped: the session was lost.
				exchange.getResponseHeaders().add("Set-Cookie", "uid=\"\"; Path=/");
				result = mapper.createObjectNode();
			} else if (route == null) {
				request.status = 404;
				result = "no such path: " + request.path;
			} else {
				result = route.handle(request);
			}
			if (request.newSession != null) {
				exchange.getResponseHeaders().add("Set-Cookie", "uid=\"" + request.newSession.token + "\"; Path=/");
			}
			byte[] out;
			if (result instanceof byte[]) {
				out = (byte[]) result;
			} else if (result instanceof JsonNode) {
				out = mapper.writeValueAsBytes(result);
				exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
			} else {
				out = String.valueOf(result == null ? "" : result).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			}
			exchange.sendResponseHeaders(request.status, out.length == 0 ? -1 : out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static void parseParams(String query, Map<String, String> params) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	// helpers for routes

	/** The live state, for tests that set up or check it. */
	public ObjectNode data() {
		return data;
	}

	public int sessionCount() {
		synchronized (sessions) {
			return sessions.size();
		}
	}

	public ObjectNode object() {
		return mapper.createObjectNode();
	}

	public ArrayNode array(String name) {
		return (ArrayNode) data.get(name);
	}

	public ObjectNode find(String arrayName, String field, String value) {
		for (JsonNode node : array(arrayName)) {
			if (value != null && value.equals(node.path(field).asText())) {
				return (ObjectNode) node;
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		StubServer stub = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in server at " + stub.url());
	}
}
