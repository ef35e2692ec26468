/*
 * Part of the backend stand-in (not the real server): logging in by e-mail and password,
 * registration, the login user's info, and logging in or linking through Sina and QQ. Sina and QQ
 * are not rebuilt: this server plays their authorize page too, which sends the browser straight
 * back to the app's callback with a code (Sina, OAuth 2) or a verifier (QQ, OAuth 1) it issued.
 *
 * State it keeps in s.data:
 * - "users" (seed-users.json): {id, name, screenName, email, password, imageName, description,
 *   legacy}. Registration adds users; a legacy user who registers with their e-mail is upgraded.
 *   A user made by a Sina or QQ login has no e-mail and no password.
 * - "appUserNames": {userName: {SINA|QQ: name there}} (the share area's seed): a Sina or QQ login
 *   finds the user linked to that account, or makes one and links it.
 * - "oauthCodes": {code: {app, appUserName}}, codes the authorize page issued, each good once.
 * - "oauthRequestTokens": {token: {app, secret, verifier, appUserName}}, QQ request tokens.
 */
package stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

class LoginRoutes {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern SCREEN_NAME = Pattern.compile("[\\p{IsHan}\\p{Alnum}_-]+");
	private static final int SCREEN_NAME_MIN = 2, SCREEN_NAME_MAX = 14;
	private static final int PASSWORD_MIN = 6, PASSWORD_MAX = 16;
	private static final String[] OAUTH_APPS = {"SINA", "QQ"};
	/** Where the app catches the end of the web authorization (WebViewOAuthActivity.CALLBACK_URL). */
	private static final String CALLBACK_PATH = "oauth/callback";
	private static final String AUTHORIZE_PAGE_PATH = "oauth/authorize";

	static void register(final StubServer s) {
		// E-mail and password; sent without a cookie. A legacy user gets a session too, so that
		// registration can upgrade the account.
		s.route("POST", "login", request -> {
			String email = trim(request.param("email"));
			String password = request.param("password");
			ObjectNode result = s.object();
			if (email.isEmpty() || password == null || password.isEmpty()) {
				result.put("msg", "请输入邮箱和密码");
				return result;
			}
			ObjectNode user = userByEmail(s, email);
			if (user == null || !password.equals(user.path("password").getTextValue())) {
				result.put("msg", "邮箱或密码不正确");
				return result;
			}
			logIn(s, request, user);
			result.put("loginUser", UserRoutes.mobileUser(s, user));
			result.put("email", user.path("email").getTextValue());
			return result;
		});

		// One registration field: plain text, empty when the value is fine.
		s.route("POST", "reg/validate", request -> validate(s, request, request.param("tag"), request.param("value")));

		// Registration: the field errors, or a session for the new (or upgraded legacy) user.
		s.route("POST", "reg", request -> {
			List<JsonNode> errors = new ArrayList<JsonNode>();
			for (String field : new String[] {"screenName", "email", "password"}) {
				String message = validate(s, request, field, request.param(field));
				if (!message.isEmpty()) {
					ObjectNode error = s.object();
					error.put("field", field);
					error.put("defaultMessage", message);
					errors.add(error);
				}
			}
			ObjectNode result = s.object();
			if (!errors.isEmpty()) {
				result.putArray("errors").addAll(errors);
				return result;
			}
			String email = trim(request.param("email"));
			ObjectNode user = userByEmail(s, email);
			if (user == null) {
				user = newUser(s, nameFrom(email), trim(request.param("screenName")));
				user.put("email", email);
			} else {
				// validate let this e-mail through, so it is the session's own legacy account.
				user.put("screenName", trim(request.param("screenName")));
				user.put("legacy", false);
			}
			user.put("password", request.param("password"));
			logIn(s, request, user);
			result.put("success", true);
			return result;
		});

		// The session's user (GetUserInfoTask, after registration).
		s.route("GET", "login/user", request -> {
			ObjectNode user = loginUser(s, request);
			ObjectNode result = s.object();
			if (user == null) {
				request.status = 401;
				result.put("error", "请先登录");
				return result;
			}
			result.put("loginUser", UserRoutes.mobileUser(s, user));
			result.put("email", user.path("email").getTextValue());
			return result;
		});

		// Login with the token the Weibo client's SSO gave (LoginBySSOTask).
		s.route("POST", "login/bindapp/*", request -> {
			String app = request.path.substring("login/bindapp/".length());
			String token = request.param("accessToken");
			ObjectNode result = s.object();
			if (!isOAuthApp(app) || token == null || token.isEmpty()) {
				result.put("msg", "授权失败，请重试");
				return result;
			}
			long expire = parseLong(request.param("expire"));
			if (expire != 0 && expire < System.currentTimeMillis()) {
				result.put("msg", "授权已过期，请重新授权");
				return result;
			}
			// The same account name tool/sso (share area) links for this token.
			return logInWithApp(s, request, app, "微博用户" + Math.abs(token.hashCode() % 100000));
		});

		// The address of the authorize page (LoadAuthorizeUrlTask); QQ also gets a request token
		// and its secret.
		s.route("GET", "oauth/authorize_url", request -> {
			String app = request.param("app");
			ObjectNode result = s.object();
			if (!isOAuthApp(app)) {
				request.status = 400;
				result.put("error", "不支持的应用");
				return result;
			}
			StringBuilder url = new StringBuilder(s.url()).append(StubServer.API.substring(1)).append(AUTHORIZE_PAGE_PATH)
					.append("?app=").append(app);
			if ("QQ".equals(app)) {
				String token = random();
				String secret = random();
				ObjectNode requestToken = ShareRoutes.objectOf(s.data, "oauthRequestTokens").putObject(token);
				requestToken.put("app", app);
				requestToken.put("secret", secret);
				url.append("&oauth_token=").append(token).append("&oauth_callback=").append(encode(callback(s)));
				result.put("tokenSecret", secret);
			} else {
				url.append("&response_type=code&redirect_uri=").append(encode(callback(s)));
			}
			result.put("url", url.toString());
			return result;
		});

		// The stand-in authorize page: it issues a code (or a verifier for a QQ request token) for
		// the weibo account appUserName (a default one when not given) and sends the browser back to
		// the callback at once; "cancel" sends it back with an error.
		s.route("GET", AUTHORIZE_PAGE_PATH, request -> {
			// The real Sina and QQ pages have the user sign in and approve before anything is
			// issued. This page issues at once, for whatever appUserName the query gives. It also
			// reads no client_id, which an OAuth 2 authorize request must carry.
			String app = request.param("app");
			String appUserName = request.param("appUserName");
			if (appUserName == null || appUserName.trim().isEmpty()) {
				appUserName = "SINA".equals(app) ? "微博网友" : "QQ网友";
			}
			String target;
			if ("QQ".equals(app)) {
				String token = request.param("oauth_token");
				JsonNode requestToken = s.data.path("oauthRequestTokens").path(token);
				String back = request.param("oauth_callback");
				if (!requestToken.isObject() || back == null) {
					request.status = 400;
					return "授权请求无效";
				}
				if (request.param("cancel") != null) {
					target = back + "?error=access_denied";
				} else {
					String verifier = random();
					((ObjectNode) requestToken).put("verifier", verifier);
					((ObjectNode) requestToken).put("appUserName", appUserName.trim());
					target = back + "?oauth_token=" + encode(token) + "&oauth_verifier=" + verifier;
				}
			} else if ("SINA".equals(app)) {
				String back = request.param("redirect_uri");
				if (back == null) {
					request.status = 400;
					return "授权请求无效";
				}
				if (request.param("cancel") != null) {
					target = back + "?error=access_denied";
				} else {
					String code = random();
					ObjectNode issued = ShareRoutes.objectOf(s.data, "oauthCodes").putObject(code);
					issued.put("app", app);
					issued.put("appUserName", appUserName.trim());
					target = back + "?code=" + code;
				}
			} else {
				request.status = 400;
				return "不支持的应用";
			}
			String escaped = target.replace("&", "&amp;").replace("\"", "&quot;");
			return "<html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url=" + escaped
					+ "\"><title>授权</title></head><body><p>正在返回应用…</p><p><a href=\"" + escaped
					+ "\">继续</a></p></body></html>";
		});

		// Where the authorize page sends the browser; the app catches it before it loads.
		s.route("GET", CALLBACK_PATH, request -> "授权完成，请返回应用");

		// What the callback carried (AuthorizeTask): logged in, it links the account to the user;
		// otherwise it logs in with the account.
		s.route("POST", "oauth/authorize/*", request -> {
			String app = request.path.substring("oauth/authorize/".length());
			ObjectNode result = s.object();
			String appUserName = null;
			if ("SINA".equals(app)) {
				String code = trim(request.param("code"));
				JsonNode issued = s.data.path("oauthCodes").path(code);
				if (issued.isObject() && app.equals(issued.path("app").getTextValue())) {
					appUserName = issued.path("appUserName").getTextValue();
					((ObjectNode) s.data.get("oauthCodes")).remove(code);
				}
			} else if ("QQ".equals(app)) {
				String token = trim(request.param("oauthToken"));
				JsonNode requestToken = s.data.path("oauthRequestTokens").path(token);
				if (requestToken.isObject() && requestToken.path("secret").asText().equals(request.param("tokenSecret"))
						&& requestToken.path("verifier").asText().equals(request.param("oauthVerifier"))) {
					appUserName = requestToken.path("appUserName").getTextValue();
					((ObjectNode) s.data.get("oauthRequestTokens")).remove(token);
				}
			}
			if (appUserName == null) {
				result.put("error", "授权失败，请重试");
				return result;
			}
			ObjectNode user = loginUser(s, request);
			if (user == null) {
				return logInWithApp(s, request, app, appUserName);
			}
			String error = ShareRoutes.link(s, user.get("name").asText(), app, appUserName);
			if (error != null) {
				result.put("error", error);
			} else {
				result.put("success", true);
			}
			return result;
		});
	}

	/**
	 * The message for one registration field, empty when it is fine. A legacy user's e-mail counts
	 * as free only for that user's own session (the one their login gave).
	 */
	static String validate(StubServer s, StubServer.Request request, String tag, String value) {
		String v = trim(value);
		if ("email".equals(tag)) {
			if (v.isEmpty()) {
				return "请输入邮箱";
			}
			if (!EMAIL.matcher(v).matches()) {
				return "邮箱格式不正确";
			}
			ObjectNode owner = userByEmail(s, v);
			if (owner != null && !(owner.path("legacy").asBoolean() && owner == loginUser(s, request))) {
				return "该邮箱已被注册";
			}
		} else if ("screenName".equals(tag)) {
			if (v.isEmpty()) {
				return "请输入昵称";
			}
			if (v.length() < SCREEN_NAME_MIN || v.length() > SCREEN_NAME_MAX) {
				return "昵称长度应为" + SCREEN_NAME_MIN + "-" + SCREEN_NAME_MAX + "个字";
			}
			if (v.startsWith("_") || !SCREEN_NAME.matcher(v).matches()) {
				return "昵称只能包含中英文、数字、“_”和“-”，且不能以“_”开头";
			}
			for (JsonNode other : s.array("users")) {
				if (v.equalsIgnoreCase(other.path("screenName").asText()) && other != loginUser(s, request)) {
					return "该昵称已被使用";
				}
			}
		} else if ("password".equals(tag)) {
			String p = value == null ? "" : value;
			if (p.isEmpty()) {
				return "请输入密码";
			}
			if (p.length() < PASSWORD_MIN || p.length() > PASSWORD_MAX) {
				return "密码长度应为" + PASSWORD_MIN + "-" + PASSWORD_MAX + "位";
			}
		}
		return "";
	}

	/**
	 * Logs in as the user linked to the app's account, or as a new user made for it: the user,
	 * the e-mail (none for a new one) and a session.
	 */
	private static ObjectNode logInWithApp(StubServer s, StubServer.Request request, String app, String appUserName) {
		ObjectNode user = null;
		JsonNode appUserNames = s.data.path("appUserNames");
		Iterator<String> names = appUserNames.getFieldNames();
		while (user == null && names.hasNext()) {
			String name = names.next();
			if (appUserName.equals(appUserNames.path(name).path(app).getTextValue())) {
				user = s.find("users", "name", name);
			}
		}
		if (user == null) {
			user = newUser(s, app.toLowerCase(Locale.ROOT), freeScreenName(s, appUserName));
			ShareRoutes.link(s, user.get("name").asText(), app, appUserName);
		}
		logIn(s, request, user);
		ObjectNode result = s.object();
		result.put("user", UserRoutes.mobileUser(s, user));
		result.put("email", user.path("email").getTextValue());
		return result;
	}

	/** A new session for the user, keeping the device of the session the request came with. */
	private static void logIn(StubServer s, StubServer.Request request, ObjectNode user) {
		String device = request.session != null ? request.session.device : request.param("device");
		s.newSession(request, device).userName = user.get("name").asText();
	}

	/** Adds a user with a free account name made from the given base. */
	private static ObjectNode newUser(StubServer s, String nameBase, String screenName) {
		int max = 0;
		for (JsonNode other : s.array("users")) {
			String id = other.path("id").asText();
			if (id.matches("u\\d+")) {
				max = Math.max(max, Integer.parseInt(id.substring(1)));
			}
		}
		String name = nameBase;
		for (int n = 2; s.find("users", "name", name) != null; n++) {
			name = nameBase + n;
		}
		ObjectNode user = s.array("users").addObject();
		user.put("id", "u" + (max + 1));
		user.put("name", name);
		user.put("screenName", screenName);
		user.putNull("email");
		user.putNull("password");
		user.put("imageName", name + ".png");
		user.put("description", "");
		user.put("legacy", false);
		return user;
	}

	/** The account name for an e-mail: its local part in lower-case letters, digits and "_". */
	private static String nameFrom(String email) {
		String name = email.substring(0, email.indexOf('@')).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
		return name.isEmpty() ? "user" : name;
	}

	/** The weibo name as screen name, with a number added while another user has it. */
	private static String freeScreenName(StubServer s, String wanted) {
		String screenName = wanted;
		for (int n = 2; screenNameTaken(s, screenName); n++) {
			screenName = wanted + n;
		}
		return screenName;
	}

	private static boolean screenNameTaken(StubServer s, String screenName) {
		for (JsonNode other : s.array("users")) {
			if (screenName.equalsIgnoreCase(other.path("screenName").asText())) {
				return true;
			}
		}
		return false;
	}

	static ObjectNode userByEmail(StubServer s, String email) {
		for (JsonNode user : s.array("users")) {
			if (email.equalsIgnoreCase(user.path("email").getTextValue())) {
				return (ObjectNode) user;
			}
		}
		return null;
	}

	private static ObjectNode loginUser(StubServer s, StubServer.Request request) {
		if (request.session == null || request.session.userName == null) {
			return null;
		}
		return s.find("users", "name", request.session.userName);
	}

	private static String callback(StubServer s) {
		return s.url() + StubServer.API.substring(1) + CALLBACK_PATH;
	}

	private static boolean isOAuthApp(String app) {
		for (String oauthApp : OAUTH_APPS) {
			if (oauthApp.equals(app)) {
				return true;
			}
		}
		return false;
	}

	private static String trim(String value) {
		return value == null ? "" : value.trim();
	}

	private static long parseLong(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
