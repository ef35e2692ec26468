/*
 * Part of the backend stand-in (not the real server): likes, shares and prompts, and the account
 * settings (avatar, screen name, profile), the weibo account links and their sync settings.
 *
 * State it keeps in s.data (read by the other areas):
 * - "items" (seeded by the start area): a like changes the item's numUsersLikeIt (logged-in
 *   users) or numUsersWithoutNameLikeIt (anonymous readers). "contents" (the article area's)
 *   gives the text that share/get composes from.
 * - "itemLikes": [{itemId, userName (null when anonymous), device, time}], who likes what, oldest
 *   first; likedByLoginUser is "the session's user (or, anonymous, its device) is in there".
 * - "prompts": {userName: [MobilePrompt names]}, the prompts each user has seen.
 * - "appUserNames": {userName: {SINA|QQ: name there}}, the linked weibo accounts (seed-share.json).
 * - "appSettings": {userName: {app: {likeFormat, syncLike, syncComment, syncCommentLike}}}.
 * - "shares": [{userName, app, appUserName, content, img, time}], what was shared.
 * - "avatars": {imageName: PNG bytes in base64}, uploaded avatars; the user's imageName names it.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class ShareRoutes {
	private static final int SHARE_MAX_LENGTH = 140;
	private static final String ITEM_LINK = "http://www.newsapp.example/item/";
	private static final Pattern SCREEN_NAME = Pattern.compile("[\\p{IsHan}\\p{Alnum}_-]{2,14}");
	private static final int DESCRIPTION_MAX_LENGTH = 70;
	private static final String[] LINKABLE_APPS = {"SINA", "QQ"};

	static void register(final StubServer s) {
		// Likes: "record" adds one, "delete" takes it back; anyone with a session may like.
		s.route("POST", "record", request -> like(s, request, true));
		s.route("POST", "delete", request -> like(s, request, false));

		// The text the server suggests for sharing an item to a weibo app, and its image.
		s.route("GET", "share/get", request -> {
			JsonNode item = item(s, request.param("id"));
			if (item == null) {
				return fail(s, request, 404, "文章不存在");
			}
			String link = ITEM_LINK + request.param("id");
			String title = text(item, "title", "metadata");
			String digest = digest(s, request.param("id"));
			ObjectNode result = s.object();
			result.put("content", composeShareText(title, digest, link));
			result.put("shareImage", shareImage(s, item));
			return result;
		});

		// Shares to the login user's linked account of that app.
		s.route("POST", "share", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return fail(s, request, 401, "请先登录");
			}
			String name = user.get("name").asText();
			String app = request.param("app");
			String appUserName = s.data.path("appUserNames").path(name).path(app).getTextValue();
			if (appUserName == null) {
				return fail(s, request, 403, "还没有绑定该帐号");
			}
			String content = request.param("content");
			if (content == null || content.trim().isEmpty()) {
				return fail(s, request, 400, "分享内容不能为空");
			}
			ObjectNode share = s.object();
			share.put("userName", name);
			share.put("app", app);
			share.put("appUserName", appUserName);
			share.put("content", content);
			share.put("img", request.param("img"));
			share.put("time", System.currentTimeMillis());
			arrayOf(s.data, "shares").add(share);
			return success(s);
		});

		// Records that the login user has seen a prompt (AddPromptTask).
		s.route("POST", "user/prompt/add", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			String prompt = request.param("prompt");
			if (user == null) {
				return fail(s, request, 401, "请先登录");
			}
			if (prompt == null || prompt.isEmpty()) {
				return fail(s, request, 400, "缺少提示");
			}
			ArrayNode prompts = arrayOf(objectOf(s.data, "prompts"), user.get("name").asText());
			if (!contains(prompts, prompt)) {
				prompts.add(prompt);
			}
			return success(s);
		});

		// The avatar upload: a multipart body whose "file" part is the PNG.
		s.route("POST", "setting/pic", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return fail(s, request, 401, "请先登录");
			}
			byte[] png = multipartFile(request, "file");
			if (png == null || png.length == 0) {
				return fail(s, request, 400, "没有图片");
			}
			ObjectNode avatars = objectOf(s.data, "avatars");
			String name = user.get("name").asText();
			// A new name for each upload, so nothing keeps showing a cached old avatar.
			int n = 1;
			while (avatars.has(name + "-" + n + ".png")) {
				n++;
			}
			String imageName = name + "-" + n + ".png";
			avatars.put(imageName, Base64.getEncoder().encodeToString(png));
			user.put("imageName", imageName);
			return success(s);
		});

		// A new screen name (only a legacy "_" name may change): an error, or the user and a new
		// session cookie.
		s.route("POST", "setting/screen_name", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return fail(s, request, 401, "请先登录");
			}
			String sn = request.param("sn") == null ? "" : request.param("sn").trim();
			String error = null;
			if (sn.isEmpty()) {
				error = "昵称不能为空";
			} else if (!user.path("screenName").asText().startsWith("_")) {
				error = "昵称已经修改过，不能再改";
			} else if (sn.startsWith("_")) {
				error = "昵称不能以下划线开头";
			} else if (!SCREEN_NAME.matcher(sn).matches()) {
				error = "昵称为2到14个汉字、字母、数字、下划线或减号";
			} else if (screenNameTaken(s, sn, user)) {
				error = "该昵称已被使用";
			}
			ObjectNode result = s.object();
			if (error != null) {
				result.put("error", error);
				return result;
			}
			user.put("screenName", sn);
			StubServer.Session session = s.newSession(request, request.session.device);
			session.userName = request.session.userName;
			result.put("loginUser", UserRoutes.mobileUser(s, user));
			return result;
		});

		// The profile text.
		s.route("POST", "setting/profile", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return fail(s, request, 401, "请先登录");
			}
			String description = request.param("description") == null ? "" : request.param("description").trim();
			ObjectNode result = s.object();
			if (description.length() > DESCRIPTION_MAX_LENGTH) {
				result.put("error", "个人简介不能超过" + DESCRIPTION_MAX_LENGTH + "个字");
				return result;
			}
			user.put("description", description);
			result.put("success", true);
			result.put("loginUser", UserRoutes.mobileUser(s, user));
			return result;
		});

		// Links the Sina account that the weibo client's SSO authorized to the login user.
		StubServer.Route sso = request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return fail(s, request, 401, "请先登录");
			}
			String app = request.param("app");
			String token = request.param("accessToken");
			ObjectNode result = s.object();
			if (!Arrays.asList(LINKABLE_APPS).contains(app)) {
				result.put("error", "不支持的应用");
			} else if (token == null || token.isEmpty()) {
				result.put("error", "授权失败");
			} else {
				// The weibo name stands for the one the weibo server would report for the token.
				String error = link(s, user.get("name").asText(), app, "微博用户" + Math.abs(token.hashCode() % 100000));
				if (error != null) {
					result.put("error", error);
				}
			}
			return result;
		};
		s.route("POST", "tool/sso", sso);
		s.route("GET", "tool/sso", sso);

		// The sync settings of one linked app.
		s.route("GET", "tool/apps", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return fail(s, request, 401, "请先登录");
			}
			String name = user.get("name").asText();
			String app = request.param("app");
			if (!s.data.path("appUserNames").path(name).has(app)) {
				return fail(s, request, 404, "还没有绑定该帐号");
			}
			ObjectNode result = s.object();
			result.put("settings", appSettings(s, name, app));
			return result;
		});
		s.route("POST", "tool/apps", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return fail(s, request, 401, "请先登录");
			}
			String name = user.get("name").asText();
			String app = request.param("app");
			ObjectNode result = s.object();
			if (!s.data.path("appUserNames").path(name).has(app)) {
				result.put("success", false);
				return result;
			}
			ObjectNode settings = appSettings(s, name, app);
			if (request.param("likeFormat") != null) {
				settings.put("likeFormat", request.param("likeFormat"));
			}
			for (String flag : new String[] {"syncLike", "syncComment", "syncCommentLike"}) {
				if (request.param(flag) != null) {
					settings.put(flag, Boolean.parseBoolean(request.param(flag)));
				}
			}
			result.put("success", true);
			return result;
		});
	}

	/**
	 * Links app's account appUserName to the user; an error when another user has it already.
	 */
	static String link(StubServer s, String userName, String app, String appUserName) {
		ObjectNode appUserNames = objectOf(s.data, "appUserNames");
		Iterator<String> names = appUserNames.getFieldNames();
		while (names.hasNext()) {
			String other = names.next();
			if (!other.equals(userName) && appUserName.equals(appUserNames.path(other).path(app).getTextValue())) {
				return "该微博帐号已绑定其他用户";
			}
		}
		objectOf(appUserNames, userName).put(app, appUserName);
		appSettings(s, userName, app);
		return null;
	}

	/**
	 * The stored settings of the app for the user, made with the defaults on first use.
	 */
	static ObjectNode appSettings(StubServer s, String userName, String app) {
		ObjectNode apps = objectOf(objectOf(s.data, "appSettings"), userName);
		if (!apps.has(app)) {
			ObjectNode settings = apps.putObject(app);
			settings.put("likeFormat", "simple");
			settings.put("syncLike", true);
			settings.put("syncComment", true);
			settings.put("syncCommentLike", false);
		}
		return (ObjectNode) apps.get(app);
	}

	private static Object like(StubServer s, StubServer.Request request, boolean like) {
		if (request.session == null) {
			return fail(s, request, 401, "没有会话");
		}
		if (!"LIKED".equals(request.param("action"))) {
			return fail(s, request, 400, "不支持的操作");
		}
		String itemId = request.param("id");
		ObjectNode item = item(s, itemId);
		if (item == null) {
			return fail(s, request, 404, "文章不存在");
		}
		String userName = request.session.userName;
		String device = request.session.device;
		ArrayNode likes = arrayOf(s.data, "itemLikes");
		int found = -1;
		for (int i = 0; i < likes.size(); i++) {
			JsonNode l = likes.get(i);
			boolean same = userName != null ? userName.equals(l.path("userName").getTextValue())
					: l.path("userName").getTextValue() == null && String.valueOf(device).equals(l.path("device").asText());
			if (itemId.equals(l.path("itemId").asText()) && same) {
				found = i;
				break;
			}
		}
		String count = userName == null ? "numUsersWithoutNameLikeIt" : "numUsersLikeIt";
		// Liking twice or taking back a like that isn't there changes nothing.
		if (like && found < 0) {
			ObjectNode l = likes.addObject();
			l.put("itemId", itemId);
			l.put("userName", userName);
			l.put("device", device);
			l.put("time", System.currentTimeMillis());
			item.put(count, item.path(count).asInt() + 1);
		} else if (!like && found >= 0) {
			likes.remove(found);
			item.put(count, Math.max(0, item.path(count).asInt() - 1));
		}
		ObjectNode result = success(s);
		result.put("numUsersLikeIt", item.path("numUsersLikeIt").asInt());
		result.put("numUsersWithoutNameLikeIt", item.path("numUsersWithoutNameLikeIt").asInt());
		return result;
	}

	/**
	 * "【title】digest link", the digest cut (ending in "...") so the whole fits the weibo limit as
	 * the app counts it: ASCII half a character, the rest one.
	 */
	static String composeShareText(String title, String digest, String link) {
		String head = "【" + title + "】";
		double room = SHARE_MAX_LENGTH - length(head) - length(" " + link) - length("...");
		StringBuilder text = new StringBuilder(head);
		double used = 0;
		int i = 0;
		for (; i < digest.length(); i++) {
			double w = digest.charAt(i) < 128 ? 0.5 : 1;
			if (used + w > room) {
				break;
			}
			used += w;
			text.append(digest.charAt(i));
		}
		if (i < digest.length()) {
			text.append("...");
		}
		return text.append(' ').append(link).toString();
	}

	private static double length(String text) {
		double length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += text.charAt(i) < 128 ? 0.5 : 1;
		}
		return length;
	}

	/**
	 * The article's text from "contents" (the article area's seed): its paragraphs without image
	 * marks and tags, or "" when it has none.
	 */
	private static String digest(StubServer s, String itemId) {
		StringBuilder text = new StringBuilder();
		for (JsonNode paragraph : s.data.path("contents").path(itemId).path("paragraphs")) {
			String plain = paragraph.asText().replaceAll("\\{image:[^}]*\\}", "").replaceAll("<[^>]*>", "").trim();
			text.append(plain);
		}
		return text.toString();
	}

	/**
	 * The address of the item's first image as the app's image path serves it, or "" when it has
	 * none.
	 */
	private static String shareImage(StubServer s, JsonNode item) {
		String thumbnail = text(item, "thumbnailUrl");
		if (!thumbnail.isEmpty()) {
			return thumbnail.startsWith("http") ? thumbnail : s.url() + thumbnail.replaceFirst("^/", "");
		}
		for (String field : new String[] {"obBigImageIds", "imageIds"}) {
			JsonNode ids = item.has(field) ? item.get(field) : item.path("item").path(field);
			if (ids.isArray() && ids.size() > 0) {
				// As the app's Utils.getItemImageUrl builds it for ImageOperator.MOBILE_BIG.
				return s.url() + "app/mobile/image/" + ids.get(0).asText() + ".mb?i=" + text(item, "id");
			}
		}
		return "";
	}

	/**
	 * The item entry of "items" with that id, whether the id is on the entry or on its "item".
	 */
	static ObjectNode item(StubServer s, String id) {
		if (id == null || !s.data.path("items").isArray()) {
			return null;
		}
		for (JsonNode node : s.data.get("items")) {
			if (id.equals(node.path("id").asText()) || id.equals(node.path("item").path("id").asText())) {
				return (ObjectNode) node;
			}
		}
		return null;
	}

	/** The first of the fields found on the entry or its "item", or "". */
	private static String text(JsonNode item, String... fields) {
		for (String field : fields) {
			JsonNode value = item.has(field) ? item.get(field) : item.path("item").path(field);
			if (value.isTextual() && !value.asText().isEmpty()) {
				return value.asText();
			}
		}
		return "";
	}

	private static boolean screenNameTaken(StubServer s, String sn, JsonNode self) {
		for (JsonNode other : s.array("users")) {
			if (other != self && sn.equalsIgnoreCase(other.path("screenName").asText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The named part's bytes of a multipart/form-data body, or null.
	 */
	static byte[] multipartFile(StubServer.Request request, String field) {
		if (request.contentType == null || !request.contentType.contains("boundary=")) {
			return null;
		}
		String boundary = request.contentType.substring(request.contentType.indexOf("boundary=") + 9).replace("\"", "");
		byte[] body = request.body;
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd < 0) {
				return null;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
			if (next < 0) {
				return null;
			}
			if (headers.contains("name=\"" + field + "\"")) {
				return Arrays.copyOfRange(body, headersEnd + 4, next);
			}
			start = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static boolean contains(ArrayNode array, String value) {
		for (JsonNode node : array) {
			if (value.equals(node.asText())) {
				return true;
			}
		}
		return false;
	}

	static ObjectNode objectOf(ObjectNode parent, String name) {
		if (!parent.path(name).isObject()) {
			parent.putObject(name);
		}
		return (ObjectNode) parent.get(name);
	}

	static ArrayNode arrayOf(ObjectNode parent, String name) {
		if (!parent.path(name).isArray()) {
			parent.putArray(name);
		}
		return (ArrayNode) parent.get(name);
	}

	private static ObjectNode success(StubServer s) {
		ObjectNode result = s.object();
		result.put("success", true);
		return result;
	}

	private static ObjectNode fail(StubServer s, StubServer.Request request, int status, String error) {
		request.status = status;
		ObjectNode result = s.object();
		result.put("error", error);
		return result;
	}
}
