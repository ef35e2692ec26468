/*
 * Part of the backend stand-in (not the real server): comments.
 *
 * State: s.data "comments" (seed-comments.json), one object per comment:
 *   site comments  {"id", "source": "site", "itemId", "userId", "content", "commentTime" (ms),
 *                   "repliedCommentId" (or null), "likedBy": [user ids]}
 *   Weibo comments {"id", "source": "weibo", "itemId", "weiboName", "weiboAvatar" (file name),
 *                   "userId" (the linked local user, or null), "content", "commentTime",
 *                   "likeCount" (likes on Weibo, for the hot order)}
 * s.data "commentSync": {user id: whether that user's comments are synced to Weibo}, and
 * s.data "commentLikeTimes": {"commentId/userId": when a like made here was made}.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class CommentRoutes {
	/** Comments per page of a comment list. */
	static final int PAGE_SIZE = 10;
	/** Where CommentListType.getUrl() points; the item id follows. */
	static final String SITE_LIST = "comment/list/";
	static final String WEIBO_LIST = "comment/weibo/list/";
	static final String WEIBO_AVATAR = "comment/weibo/avatar/";

	static void register(final StubServer s) {
		s.route("GET", SITE_LIST + "*", request -> list(s, request, "site", request.path.substring(SITE_LIST.length())));
		s.route("GET", WEIBO_LIST + "*", request -> list(s, request, "weibo", request.path.substring(WEIBO_LIST.length())));

		// Weibo avatars: a plain square whose colour comes from the file name.
		s.route("GET", WEIBO_AVATAR + "*", request -> png(request.path.substring(WEIBO_AVATAR.length()).hashCode()));

		// A new comment or reply of the login user: id (item), c (text), rcid (replied comment).
		s.route("POST", "comment/add", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return refuse(request, 403, "login required");
			}
			String itemId = request.param("id");
			String content = request.param("c");
			if (itemId == null || itemId.isEmpty() || content == null || content.trim().isEmpty()) {
				return refuse(request, 400, "id and c are required");
			}
			String rcid = request.param("rcid");
			if (rcid != null && (rcid.isEmpty() || siteComment(s, rcid) == null)) {
				return refuse(request, 404, "no such comment: " + rcid);
			}
			ObjectNode comment = s.object();
			comment.put("id", nextId(s));
			comment.put("source", "site");
			comment.put("itemId", itemId);
			comment.put("userId", user.path("id").asText());
			comment.put("content", content);
			comment.put("commentTime", System.currentTimeMillis());
			comment.put("repliedCommentId", rcid);
			comment.putArray("likedBy");
			comments(s).add(comment);
			bumpItemCount(s, itemId, 1);
			ObjectNode replied = rcid == null ? null : s.find("users", "id", siteComment(s, rcid).path("userId").asText());
			if (replied != null && replied != user) {
				s.publish(replied.path("name").asText(), "", user.path("screenName").asText() + "回复了你的评论：" + content);
			}
			ObjectNode result = s.object();
			result.put("commentId", comment.get("id").asText());
			return result;
		});

		// Deletes one of the login user's own comments.
		s.route("POST", "comment/delete", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return refuse(request, 403, "login required");
			}
			ObjectNode comment = siteComment(s, request.param("id"));
			if (comment == null) {
				return refuse(request, 404, "no such comment: " + request.param("id"));
			}
			if (!user.path("id").asText().equals(comment.path("userId").asText())) {
				return refuse(request, 403, "not your comment");
			}
			for (Iterator<JsonNode> it = comments(s).iterator(); it.hasNext();) {
				if (it.next() == comment) {
					it.remove();
				}
			}
			bumpItemCount(s, comment.path("itemId").asText(), -1);
			return s.object();
		});

		s.route("POST", "comment/like", request -> like(s, request, true));
		s.route("POST", "comment/cancelLike", request -> like(s, request, false));

		// The conversation ending at a comment: it and the comments it replies to, oldest first.
		s.route("GET", "comment/dialog/*", request -> {
			ObjectNode comment = siteComment(s, request.path.substring("comment/dialog/".length()));
			if (comment == null) {
				return refuse(request, 404, "no such comment");
			}
			ObjectNode user = UserRoutes.loginUser(s, request);
			List<ObjectNode> chain = new ArrayList<ObjectNode>();
			while (comment != null && !chain.contains(comment)) {
				chain.add(0, comment);
				comment = comment.path("repliedCommentId").isTextual()
						? siteComment(s, comment.get("repliedCommentId").asText()) : null;
			}
			ObjectNode result = s.object();
			ArrayNode details = result.putArray("commentDetails");
			for (ObjectNode c : chain) {
				details.add(commentDetail(s, c, user));
			}
			return result;
		});

		// Whether the login user's comments go to Weibo too.
		s.route("GET", "setting/sync/comment", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return refuse(request, 403, "login required");
			}
			ObjectNode result = s.object();
			result.put("syncComment", syncSettings(s).path(user.path("id").asText()).asBoolean(false));
			return result;
		});
		s.route("POST", "setting/sync/comment", request -> {
			ObjectNode user = UserRoutes.loginUser(s, request);
			if (user == null) {
				return refuse(request, 403, "login required");
			}
			syncSettings(s).put(user.path("id").asText(), Boolean.parseBoolean(request.param("sync")));
			return s.object();
		});
	}

	/**
	 * One page (p, from 0) of an item's comments of one source, ordered by ord: HOT_DESC (most
	 * likes first, then newest) or TIME_DESC (newest first).
	 */
	private static ObjectNode list(StubServer s, StubServer.Request request, String source, String itemId) {
		ObjectNode user = UserRoutes.loginUser(s, request);
		List<ObjectNode> all = new ArrayList<ObjectNode>();
		for (JsonNode c : comments(s)) {
			if (source.equals(c.path("source").asText()) && itemId.equals(c.path("itemId").asText())) {
				all.add((ObjectNode) c);
			}
		}
		Comparator<ObjectNode> newest = Comparator.comparingLong(c -> -c.path("commentTime").asLong());
		if ("TIME_DESC".equals(request.param("ord"))) {
			all.sort(newest);
		} else {
			all.sort(Comparator.<ObjectNode>comparingInt(c -> -likeCount(c)).thenComparing(newest));
		}
		int page = Math.max(0, request.intParam("p", 0));
		ObjectNode result = s.object();
		ArrayNode pageComments = result.putArray("comments");
		for (int i = page * PAGE_SIZE; i < Math.min(all.size(), (page + 1) * PAGE_SIZE); i++) {
			ObjectNode c = all.get(i);
			pageComments.add("weibo".equals(source) ? sinaComment(s, c) : commentDetail(s, c, user));
		}
		result.put("pageNumber", page);
		result.put("pageCount", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		result.put("total", all.size());
		return result;
	}

	private static Object like(StubServer s, StubServer.Request request, boolean like) {
		ObjectNode user = UserRoutes.loginUser(s, request);
		if (user == null) {
			return refuse(request, 403, "login required");
		}
		ObjectNode comment = siteComment(s, request.param("id"));
		if (comment == null) {
			return refuse(request, 404, "no such comment: " + request.param("id"));
		}
		String userId = user.path("id").asText();
		ArrayNode likedBy = comment.has("likedBy") ? (ArrayNode) comment.get("likedBy") : comment.putArray("likedBy");
		for (Iterator<JsonNode> it = likedBy.iterator(); it.hasNext();) {
			if (userId.equals(it.next().asText())) {
				it.remove();
			}
		}
		ObjectNode likeTimes = ShareRoutes.objectOf(s.data, "commentLikeTimes");
		likeTimes.remove(comment.path("id").asText() + "/" + userId);
		if (like) {
			likedBy.add(userId);
			likeTimes.put(comment.path("id").asText() + "/" + userId, System.currentTimeMillis());
		}
		return s.object();
	}

	/** MobileCommentDetail: the comment, its like count and whether the login user likes it. */
	static ObjectNode commentDetail(StubServer s, JsonNode c, ObjectNode loginUser) {
		ObjectNode comment = s.object();
		comment.put("id", c.path("id").asText());
		comment.put("user", UserRoutes.mobileUser(s, s.find("users", "id", c.path("userId").asText())));
		comment.put("item", UserRoutes.mobileItem(s, c.path("itemId").asText()));
		comment.put("content", c.path("content").asText());
		comment.put("commentTime", c.path("commentTime").asLong());
		comment.put("repliedCommentId", c.path("repliedCommentId").isTextual() ? c.get("repliedCommentId").asText() : null);
		ObjectNode detail = s.object();
		detail.put("comment", comment);
		detail.put("likeCount", likeCount(c));
		boolean liked = false;
		if (loginUser != null) {
			for (JsonNode id : c.path("likedBy")) {
				liked |= id.asText().equals(loginUser.path("id").asText());
			}
		}
		detail.put("likedByLogin", liked);
		return detail;
	}

	/** MobileSinaComment: the Weibo name and avatar address, and the linked local user's name. */
	private static ObjectNode sinaComment(StubServer s, ObjectNode c) {
		ObjectNode comment = s.object();
		comment.put("weiboName", c.path("weiboName").asText());
		comment.put("weiboAvatar", s.url() + StubServer.API.substring(1) + WEIBO_AVATAR + c.path("weiboAvatar").asText());
		ObjectNode user = c.path("userId").isTextual() ? s.find("users", "id", c.get("userId").asText()) : null;
		comment.put("qualetoScreenName", user == null ? null : user.path("screenName").asText());
		comment.put("content", c.path("content").asText());
		comment.put("commentTime", c.path("commentTime").asLong());
		return comment;
	}

	private static ObjectNode findItem(StubServer s, String itemId) {
		return s.data.get("items") instanceof ArrayNode ? s.find("items", "id", itemId) : null;
	}

	/** Moves the item's site comment count, when the item keeps one. */
	private static void bumpItemCount(StubServer s, String itemId, int delta) {
		ObjectNode item = findItem(s, itemId);
		if (item != null && item.has("numUsersCommentIt")) {
			item.put("numUsersCommentIt", Math.max(0, item.get("numUsersCommentIt").asInt() + delta));
		}
	}

	private static int likeCount(JsonNode c) {
		return "weibo".equals(c.path("source").asText()) ? c.path("likeCount").asInt() : c.path("likedBy").size();
	}

	static ArrayNode comments(StubServer s) {
		if (!(s.data.get("comments") instanceof ArrayNode)) {
			s.data.putArray("comments");
		}
		return s.array("comments");
	}

	static ObjectNode siteComment(StubServer s, String id) {
		comments(s);
		ObjectNode c = id == null ? null : s.find("comments", "id", id);
		return c != null && "site".equals(c.path("source").asText()) ? c : null;
	}

	private static ObjectNode syncSettings(StubServer s) {
		if (!(s.data.get("commentSync") instanceof ObjectNode)) {
			s.data.putObject("commentSync");
		}
		return (ObjectNode) s.data.get("commentSync");
	}

	/** "c" followed by one more than the highest number among the comment ids. */
	private static String nextId(StubServer s) {
		int max = 0;
		for (JsonNode c : comments(s)) {
			String id = c.path("id").asText();
			if (id.matches("c\\d+")) {
				max = Math.max(max, Integer.parseInt(id.substring(1)));
			}
		}
		return "c" + (max + 1);
	}

	private static String refuse(StubServer.Request request, int status, String message) {
		request.status = status;
		return message;
	}

	/** A 24x24 PNG of one colour. */
	private static byte[] png(int rgb) {
		int w = 24;
		byte[] raw = new byte[w * (1 + 3 * w)];
		for (int y = 0, i = 0; y < w; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (0x40 | (rgb >> 16) & 0xbf);
				raw[i++] = (byte) (0x40 | (rgb >> 8) & 0xbf);
				raw[i++] = (byte) (0x40 | rgb & 0xbf);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2)
				.put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes();
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
