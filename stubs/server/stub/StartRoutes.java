/*
 * Part of the backend stand-in (not the real server): the channel menu, feature switches and article lists.
 *
 * State it reads from s.data (seed-articles.json):
 * - "siteCategories": [{id, name}], the server's channels after the built-in ones.
 * - "featureSwitches": {showPromotion, discussGroupEnabled, taobaoAdEnabled}.
 * - "items": [{id, metadata (the title), categoryId, websiteName, minutesAgo (display time is that
 *   long before the request), numUsersLikeIt, numUsersWithoutNameLikeIt, numUsersCommentIt,
 *   numWeiboCommentIt, obBigImageIds, reason ({type: hotItem} or {type: similarUser, userId})}];
 *   other areas change the counts (likes, comments).
 * - "itemImages": {imageId: {color, width, height}}, the items' big images.
 * - "promotedApps", "adProducts": what the recommendation page and the ad page list.
 * - "readerPageSize": entries per page of an article list.
 * It also reads "users" (avatars, similar-user reasons), "comments" (site and weibo comment counts,
 * when the comments area keeps them) and "itemLikes" (likedByLoginUser, when the share area keeps
 * them).
 *
 * Article lists (pages of MobileReaderModule {itemEntries, nextPageMark, hasNext}; the param
 * "pageMark" is the nextPageMark of the previous page):
 * - GET auto/reader/main: every item, newest first (the home channel), with reasons;
 * - GET auto/reader/hot: items of the last 24 hours, most liked first, each with a hotItem reason;
 * - GET auto/site/category/{id}: the items of a site category, newest first.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class StartRoutes {
	private static final String AVATAR_PATH = "/profile_images/";
	private static final long ONE_MINUTE = 60 * 1000L;
	private static final int HOT_MINUTES = 24 * 60;

	static void register(final StubServer s) {
		s.route("GET", "auto/site/categories", request -> {
			ObjectNode result = s.object();
			result.put("categories", s.array("siteCategories"));
			return result;
		});

		s.route("GET", "auto_app/settings", request -> {
			JsonNode switches = s.data.path("featureSwitches");
			ObjectNode result = s.object();
			for (String field : new String[] {"showPromotion", "discussGroupEnabled", "taobaoAdEnabled"}) {
				result.put(field, switches.path(field).asBoolean(false));
			}
			return result;
		});

		s.route("GET", "auto/reader/main", request -> {
			List<JsonNode> items = items(s);
			items.sort(Comparator.comparingLong(item -> item.path("minutesAgo").asLong()));
			return page(s, request, items, true, false);
		});

		s.route("GET", "auto/reader/hot", request -> {
			List<JsonNode> items = new ArrayList<JsonNode>();
			for (JsonNode item : items(s)) {
				if (item.path("minutesAgo").asLong() < HOT_MINUTES) {
					items.add(item);
				}
			}
			items.sort(Comparator.comparingInt((JsonNode item) -> -likes(item))
					.thenComparingLong(item -> item.path("minutesAgo").asLong()));
			return page(s, request, items, false, true);
		});

		s.route("GET", "auto/site/category/*", request -> {
			String categoryId = lastSegment(request.path);
			if (s.find("siteCategories", "id", categoryId) == null) {
				request.status = 404;
				return "no such category: " + categoryId;
			}
			List<JsonNode> items = new ArrayList<JsonNode>();
			for (JsonNode item : items(s)) {
				if (categoryId.equals(item.path("categoryId").asText())) {
					items.add(item);
				}
			}
			items.sort(Comparator.comparingLong(item -> item.path("minutesAgo").asLong()));
			return page(s, request, items, false, false);
		});

		// An item image: image/{imageId}[.{opcode}[_{width}[,{height}]]]?i={itemId}.
		s.route("GET", "image/*", request -> {
			String name = lastSegment(request.path);
			int dot = name.indexOf('.');
			String imageId = dot < 0 ? name : name.substring(0, dot);
			JsonNode image = s.data.path("itemImages").get(imageId);
			if (image == null) {
				request.status = 404;
				return "no such image: " + imageId;
			}
			int width = image.path("width").asInt(640);
			int height = image.path("height").asInt(384);
			String op = dot < 0 ? "" : name.substring(dot + 1);
			int sizeAt = op.indexOf('_');
			if (sizeAt >= 0) {
				String[] size = op.substring(sizeAt + 1).split(",");
				int requestedWidth = Integer.parseInt(size[0]);
				int requestedHeight = size.length > 1 ? Integer.parseInt(size[1]) : 0;
				height = requestedHeight > 0 ? requestedHeight : height * requestedWidth / width;
				width = requestedWidth;
				op = op.substring(0, sizeAt);
			} else if ("ti".equals(op) || "tc".equals(op)) {
				// Item thumbnails are small squares.
				width = height = 120;
			}
			return png(Math.min(width, 1080), Math.min(height, 1080), image.path("color").isTextual() ? image.get("color").asText() : "888888");
		});

		// A user's avatar: /profile_images/{m|b}{imageName}, medium or big.
		s.route("GET", AVATAR_PATH + "*", request -> {
			String name = lastSegment(request.path);
			ObjectNode user = name.length() > 1 ? s.find("users", "imageName", name.substring(1)) : null;
			if (user == null || !(name.startsWith("m") || name.startsWith("b"))) {
				request.status = 404;
				return "no such avatar: " + name;
			}
			// An avatar the user uploaded (kept by the share area) comes back as it was sent.
			JsonNode uploaded = s.data.path("avatars").get(name.substring(1));
			if (uploaded != null && uploaded.isTextual()) {
				return Base64.getDecoder().decode(uploaded.asText());
			}
			int size = name.startsWith("b") ? 120 : 48;
			return png(size, size, avatarColor(user.path("id").asText()));
		});

		s.route("GET", "auto_app/ad/taobao", request -> {
			StringBuilder html = page("精选好货");
			for (JsonNode product : s.array("adProducts")) {
				html.append("<div class=\"product\"><a href=\"").append(s.url()).append("app/mobile/auto_app/ad/taobao/")
						.append(URLEncoder.encode(product.path("name").asText(), StandardCharsets.UTF_8).replace("+", "%20")).append("\">").append(escape(product.path("name").asText()))
						.append("</a> <span>￥").append(escape(product.path("price").asText())).append("</span></div>\n");
			}
			return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
		});

		// A product of the ad page, opened from its link.
		s.route("GET", "auto_app/ad/taobao/*", request -> {
			String name = lastSegment(request.path);
			for (JsonNode product : s.array("adProducts")) {
				if (name.equals(product.path("name").asText())) {
					return page(escape(name)).append("<p>￥").append(escape(product.path("price").asText()))
							.append("</p></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
				}
			}
			request.status = 404;
			return "no such product: " + name;
		});

		s.route("GET", "promoting/apps/page", request -> {
			String appId = request.param("id");
			if (appId == null || appId.isEmpty()) {
				request.status = 400;
				return "missing app id";
			}
			StringBuilder html = page("精彩推荐");
			html.append("<p class=\"for\">").append(escape(appId)).append(" · ")
					.append(escape(String.valueOf(request.param("type")))).append("</p>\n");
			for (JsonNode app : s.array("promotedApps")) {
				html.append("<div class=\"app\"><h3>").append(escape(app.path("name").asText())).append("</h3><p>")
						.append(escape(app.path("description").asText())).append("</p></div>\n");
			}
			return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
		});
	}

	private static List<JsonNode> items(StubServer s) {
		List<JsonNode> items = new ArrayList<JsonNode>();
		for (JsonNode item : s.array("items")) {
			items.add(item);
		}
		return items;
	}

	private static int likes(JsonNode item) {
		return item.path("numUsersLikeIt").asInt() + item.path("numUsersWithoutNameLikeIt").asInt();
	}

	/**
	 * One page of the list: pageMark is the offset of its first entry, nextPageMark the offset
	 * after its last one.
	 */
	private static ObjectNode page(StubServer s, StubServer.Request request, List<JsonNode> items,
			boolean withReasons, boolean hot) {
		int pageSize = s.data.path("readerPageSize").asInt(8);
		String pageMark = request.param("pageMark");
		int from = pageMark == null || pageMark.isEmpty() ? 0 : Integer.parseInt(pageMark);
		int to = Math.min(items.size(), from + pageSize);
		ArrayNode entries = s.mapper.createArrayNode();
		for (int i = from; i < to; i++) {
			entries.add(entry(s, request, items.get(i), withReasons, hot));
		}
		ObjectNode module = s.object();
		module.put("itemEntries", entries);
		module.put("nextPageMark", String.valueOf(to));
		module.put("hasNext", to < items.size());
		return module;
	}

	/** A MobileReaderItemEntry of the item, as the request's session sees it. */
	private static ObjectNode entry(StubServer s, StubServer.Request request, JsonNode item,
			boolean withReasons, boolean hot) {
		String itemId = item.path("id").asText();
		long displayTime = System.currentTimeMillis() - item.path("minutesAgo").asLong() * ONE_MINUTE;
		ObjectNode mobileItem = s.object();
		mobileItem.put("id", itemId);
		mobileItem.put("metadata", item.path("metadata").asText());
		mobileItem.put("creationTime", displayTime);

		ObjectNode entry = s.object();
		entry.put("item", mobileItem);
		entry.put("websiteName", item.path("websiteName").asText());
		entry.put("displayTime", displayTime);
		entry.put("numUsersLikeIt", item.path("numUsersLikeIt").asInt());
		entry.put("numUsersWithoutNameLikeIt", item.path("numUsersWithoutNameLikeIt").asInt());
		entry.put("likedByLoginUser", likedByLoginUser(s, request, itemId));
		int[] comments = comments(s, item);
		entry.put("numUsersCommentIt", comments[0]);
		entry.put("numWeiboCommentIt", comments[1]);
		ArrayNode imageIds = s.mapper.createArrayNode();
		for (JsonNode imageId : item.path("obBigImageIds")) {
			imageIds.add(imageId.asText());
		}
		entry.put("obBigImageIds", imageIds);
		ObjectNode reason = hot ? hotReason(s) : withReasons ? reason(s, item.path("reason")) : null;
		if (reason != null) {
			entry.put("reason", reason);
		}
		return entry;
	}

	private static ObjectNode hotReason(StubServer s) {
		ObjectNode reason = s.object();
		reason.put("type", "hotItem");
		return reason;
	}

	/** The item's reason as MobileReason's JSON, or null; a similar user must be one of "users". */
	private static ObjectNode reason(StubServer s, JsonNode seedReason) {
		String type = seedReason.path("type").asText();
		if ("hotItem".equals(type)) {
			return hotReason(s);
		}
		if ("similarUser".equals(type)) {
			ObjectNode user = s.find("users", "id", seedReason.path("userId").asText());
			if (user != null) {
				ObjectNode mobileUser = s.object();
				for (String field : new String[] {"id", "screenName", "name", "imageName", "description", "legacy"}) {
					if (user.has(field)) {
						mobileUser.put(field, user.get(field));
					}
				}
				ObjectNode reason = s.object();
				reason.put("type", "similarUser");
				reason.put("user", mobileUser);
				return reason;
			}
		}
		return null;
	}

	/** Site and weibo comment counts: counted from "comments" when it is kept, else the item's own. */
	static int[] comments(StubServer s, JsonNode item) {
		JsonNode all = s.data.get("comments");
		if (!(all instanceof ArrayNode)) {
			return new int[] {item.path("numUsersCommentIt").asInt(), item.path("numWeiboCommentIt").asInt()};
		}
		int site = 0, weibo = 0;
		String itemId = item.path("id").asText();
		for (JsonNode comment : all) {
			if (itemId.equals(comment.path("itemId").asText())) {
				if ("weibo".equals(comment.path("source").asText())) {
					weibo++;
				} else {
					site++;
				}
			}
		}
		return new int[] {site, weibo};
	}

	/** Whether the session's user (or, anonymous, its device) is among the item's "itemLikes". */
	static boolean likedByLoginUser(StubServer s, StubServer.Request request, String itemId) {
		JsonNode likes = s.data.get("itemLikes");
		if (!(likes instanceof ArrayNode) || request.session == null) {
			return false;
		}
		String userName = request.session.userName;
		for (JsonNode like : likes) {
			if (!itemId.equals(like.path("itemId").asText())) {
				continue;
			}
			JsonNode likeUser = like.get("userName");
			boolean anonymous = likeUser == null || likeUser.isNull();
			if (userName != null ? !anonymous && userName.equals(likeUser.asText())
					: anonymous && String.valueOf(request.session.device).equals(like.path("device").asText())) {
				return true;
			}
		}
		return false;
	}

	private static String lastSegment(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static StringBuilder page(String title) {
		return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(title)
				.append("</title></head><body>\n<h2>").append(title).append("</h2>\n");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A colour of the user's own, so avatars tell users apart. */
	private static String avatarColor(String userId) {
		String[] colors = {"5B8DB8", "D9822B", "6BA368", "9B6BB8", "B8865B", "C0392B"};
		return colors[Math.abs(userId.hashCode()) % colors.length];
	}

	/** A solid RGB PNG of the given size and colour (RRGGBB). */
	static byte[] png(int width, int height, String color) {
		int rgb = Integer.parseInt(color.startsWith("#") ? color.substring(1) : color, 16);
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream(row.length * height);
		for (int y = 0; y < height; y++) {
			raw.write(row, 0, row.length);
		}
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeInt(header, width);
		writeInt(header, height);
		header.write(8); // bit depth
		header.write(2); // truecolour
		header.write(0);
		header.write(0);
		header.write(0);
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", compressed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(typeBytes, 0, typeBytes.length);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}
}
