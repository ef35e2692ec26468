/*
 * Part of the backend stand-in (not the real server): user pages and follows, followings and
 * fans, the likers of an item or a comment, and a user's update lists.
 *
 * State it keeps in s.data (seed-relations.json; read by the other areas):
 * - "follows": [{from, to, time}], user names, oldest first: "from" follows "to".
 * - "newFollowers": {userName: fans who came since the user last opened their fan list}.
 * - "itemLikes" (the share area's, seeded here): [{itemId, userName, device, time}].
 * It reads "users", "items" (start area), "comments" and "commentLikeTimes" (comments area),
 * "appUserNames" and "prompts" (share area) and "groups" (discussion area).
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class UserRoutes {
	/** Users per page of a user list. */
	static final int USER_PAGE_SIZE = 10;
	/** Entries per page of an update list. */
	static final int UPDATE_PAGE_SIZE = 10;

	static void register(final StubServer s) {
		// A user's profile by screen name (n): counts, linked apps, groups, seen prompts and, for
		// another user, the relation to the login user.
		s.route("GET", "user/popup/profile", request -> {
			ObjectNode user = s.find("users", "screenName", request.param("n"));
			if (user == null) {
				return refuse(request, 404, "no such user: " + request.param("n"));
			}
			String name = user.path("name").asText();
			ObjectNode login = loginUser(s, request);
			ObjectNode result = s.object();
			ObjectNode detail = userDetail(s, user);
			ObjectNode appUserNames = detail.putObject("appUserNames");
			if (s.data.path("appUserNames").path(name).isObject()) {
				appUserNames.putAll((ObjectNode) s.data.path("appUserNames").path(name));
			}
			result.put("userDetail", detail);
			result.put("pageUser", mobileUser(s, user));
			result.put("groups", groups(s, user));
			ArrayNode prompts = result.putArray("userPrompts");
			for (JsonNode prompt : s.data.path("prompts").path(name)) {
				prompts.add(prompt.asText());
			}
			if (login == null || login != user) {
				String loginName = login == null ? null : login.path("name").asText();
				result.put("isFollowing", follows(s, loginName, name));
				result.put("isFollowed", follows(s, name, loginName));
			}
			return result;
		});

		// The login user follows (add) or stops following (delete) the user named u.
		s.route("POST", "user/follow/add", request -> follow(s, request, true));
		s.route("POST", "user/follow/delete", request -> follow(s, request, false));

		// The users that u follows, or u's fans, newest first, page p (from 0). The owner opening
		// the first page of their fans has seen the new ones.
		s.route("GET", "user/list/followings", request -> relations(s, request, true));
		s.route("GET", "user/list/fans/v2", request -> relations(s, request, false));

		// The logged-in users who like item id, or comment id, newest first; without p the first
		// page.
		s.route("GET", "item/like/users", request -> {
			List<ObjectNode> users = new ArrayList<ObjectNode>();
			List<JsonNode> likes = new ArrayList<JsonNode>();
			for (JsonNode like : s.data.path("itemLikes")) {
				if (String.valueOf(request.param("id")).equals(like.path("itemId").asText())
						&& like.path("userName").isTextual()) {
					likes.add(like);
				}
			}
			likes.sort(Comparator.comparingLong(like -> -like.path("time").asLong()));
			for (JsonNode like : likes) {
				addIfFound(users, s.find("users", "name", like.path("userName").asText()));
			}
			return userPage(s, request, users);
		});
		s.route("GET", "comment/like/users", request -> {
			JsonNode comment = CommentRoutes.siteComment(s, request.param("id"));
			if (comment == null) {
				return refuse(request, 404, "no such comment: " + request.param("id"));
			}
			List<ObjectNode> users = new ArrayList<ObjectNode>();
			JsonNode likedBy = comment.path("likedBy");
			for (int i = likedBy.size() - 1; i >= 0; i--) {
				addIfFound(users, s.find("users", "id", likedBy.get(i).asText()));
			}
			return userPage(s, request, users);
		});

		// A user's (n) update lists, newest first, the entries older than t when it is given.
		s.route("GET", "user/updates", request -> updates(s, request, "updates"));
		s.route("GET", "user/like/items", request -> updates(s, request, "likeItems"));
		s.route("GET", "user/liked/comments", request -> updates(s, request, "likedComments"));
	}

	private static Object follow(StubServer s, StubServer.Request request, boolean add) {
		ObjectNode login = loginUser(s, request);
		if (login == null) {
			return refuse(request, 403, "login required");
		}
		ObjectNode user = s.find("users", "name", request.param("u"));
		if (user == null) {
			return refuse(request, 404, "no such user: " + request.param("u"));
		}
		String from = login.path("name").asText();
		String to = user.path("name").asText();
		if (from.equals(to)) {
			return refuse(request, 400, "cannot follow oneself");
		}
		ArrayNode follows = ShareRoutes.arrayOf(s.data, "follows");
		boolean found = false;
		for (Iterator<JsonNode> it = follows.iterator(); it.hasNext();) {
			JsonNode edge = it.next();
			if (from.equals(edge.path("from").asText()) && to.equals(edge.path("to").asText())) {
				found = true;
				if (!add) {
					it.remove();
				}
			}
		}
		ObjectNode newFollowers = ShareRoutes.objectOf(s.data, "newFollowers");
		if (add && !found) {
			ObjectNode edge = follows.addObject();
			edge.put("from", from);
			edge.put("to", to);
			edge.put("time", System.currentTimeMillis());
			newFollowers.put(to, newFollowers.path(to).asInt() + 1);
			s.publish(to, "FOLLOWED", login.path("screenName").asText() + "关注了你");
		} else if (!add && found && newFollowers.path(to).asInt() > 0) {
			newFollowers.put(to, newFollowers.path(to).asInt() - 1);
		}
		return s.object();
	}

	private static Object relations(StubServer s, StubServer.Request request, boolean followings) {
		ObjectNode user = s.find("users", "name", request.param("u"));
		if (user == null) {
			return refuse(request, 404, "no such user: " + request.param("u"));
		}
		String name = user.path("name").asText();
		List<JsonNode> edges = new ArrayList<JsonNode>();
		for (JsonNode edge : s.data.path("follows")) {
			if (name.equals(edge.path(followings ? "from" : "to").asText())) {
				edges.add(edge);
			}
		}
		edges.sort(Comparator.comparingLong(edge -> -edge.path("time").asLong()));
		List<ObjectNode> users = new ArrayList<ObjectNode>();
		for (JsonNode edge : edges) {
			addIfFound(users, s.find("users", "name", edge.path(followings ? "to" : "from").asText()));
		}
		int page = Math.max(0, request.intParam("p", 0));
		ObjectNode login = loginUser(s, request);
		if (!followings && page == 0 && login == user) {
			ShareRoutes.objectOf(s.data, "newFollowers").put(name, 0);
		}
		ObjectNode result = s.object();
		result.put("pageCount", pageCount(users.size(), USER_PAGE_SIZE));
		result.put("userRelations", userInfos(s, login, users, page));
		return result;
	}

	/** {pageNumber, pageCount, userInfos} of page p (from 0; the first without p). */
	private static ObjectNode userPage(StubServer s, StubServer.Request request, List<ObjectNode> users) {
		int page = Math.max(0, request.intParam("p", 0));
		ObjectNode result = s.object();
		result.put("pageNumber", page);
		result.put("pageCount", pageCount(users.size(), USER_PAGE_SIZE));
		result.put("userInfos", userInfos(s, loginUser(s, request), users, page));
		return result;
	}

	/** MobileUserInfo of one page: the user, the user's counts and whether the login user follows them. */
	private static ArrayNode userInfos(StubServer s, ObjectNode login, List<ObjectNode> users, int page) {
		ArrayNode infos = s.mapper.createArrayNode();
		String loginName = login == null ? null : login.path("name").asText();
		for (int i = page * USER_PAGE_SIZE; i < Math.min(users.size(), (page + 1) * USER_PAGE_SIZE); i++) {
			ObjectNode user = users.get(i);
			ObjectNode info = infos.addObject();
			info.put("user", mobileUser(s, user));
			info.put("detail", userDetail(s, user));
			info.put("followed", follows(s, loginName, user.path("name").asText()));
		}
		return infos;
	}

	/** At least one page, so an empty list offers no further page. */
	private static int pageCount(int size, int pageSize) {
		return Math.max(1, (size + pageSize - 1) / pageSize);
	}

	/** MobileUserDetail counts: items liked, followings, fans and likes by others on the user's comments. */
	static ObjectNode userDetail(StubServer s, JsonNode user) {
		String name = user.path("name").asText();
		String id = user.path("id").asText();
		int likes = 0, followings = 0, fans = 0, commentLikes = 0;
		for (JsonNode like : s.data.path("itemLikes")) {
			if (name.equals(like.path("userName").asText())) {
				likes++;
			}
		}
		for (JsonNode edge : s.data.path("follows")) {
			followings += name.equals(edge.path("from").asText()) ? 1 : 0;
			fans += name.equals(edge.path("to").asText()) ? 1 : 0;
		}
		for (JsonNode comment : s.data.path("comments")) {
			if (id.equals(comment.path("userId").asText())) {
				for (JsonNode liker : comment.path("likedBy")) {
					commentLikes += id.equals(liker.asText()) ? 0 : 1;
				}
			}
		}
		ObjectNode detail = s.object();
		detail.put("numLikeActivities", likes);
		detail.put("numFollowings", followings);
		detail.put("numFans", fans);
		detail.put("numCommentLikesByOthers", commentLikes);
		return detail;
	}

	/**
	 * The groups the user is a member of ({id, name}), from the discussion area's "groups" when it
	 * lists members (user names or ids) under "members".
	 */
	private static ArrayNode groups(StubServer s, JsonNode user) {
		ArrayNode result = s.mapper.createArrayNode();
		JsonNode groups = s.data.path("groups");
		for (JsonNode group : groups.isObject() ? groups.path("groups") : groups) {
			for (JsonNode member : group.path("members")) {
				String m = member.isTextual() ? member.asText() : member.path(member.has("name") ? "name" : "userName").asText();
				if (m.equals(user.path("name").asText()) || m.equals(user.path("id").asText())) {
					ObjectNode g = result.addObject();
					g.put("id", group.path("id").asText());
					g.put("name", group.path("name").asText());
					break;
				}
			}
		}
		return result;
	}

	private static boolean follows(StubServer s, String from, String to) {
		if (from == null || to == null) {
			return false;
		}
		for (JsonNode edge : s.data.path("follows")) {
			if (from.equals(edge.path("from").asText()) && to.equals(edge.path("to").asText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One page of a user's update list: "updates" (what the user did: item likes, comments,
	 * comment likes), "likeItems" (the user's item likes) or "likedComments" (others' likes on the
	 * user's comments). maxActionTimeInMs is the last entry's time when older entries remain, else
	 * null.
	 */
	private static Object updates(StubServer s, StubServer.Request request, String kind) {
		ObjectNode user = s.find("users", "screenName", request.param("n"));
		if (user == null) {
			return refuse(request, 404, "no such user: " + request.param("n"));
		}
		ObjectNode login = loginUser(s, request);
		String name = user.path("name").asText();
		String id = user.path("id").asText();
		List<ObjectNode> entries = new ArrayList<ObjectNode>();
		if (!"likedComments".equals(kind)) {
			for (JsonNode like : s.data.path("itemLikes")) {
				if (name.equals(like.path("userName").asText())) {
					ObjectNode entry = entry(s, "itemLike", user, like.path("time").asLong(), like.path("itemId").asText());
					entry.put("itemEntry", itemEntry(s, like.path("itemId").asText(), login));
					entries.add(entry);
				}
			}
		}
		if ("updates".equals(kind)) {
			for (JsonNode comment : s.data.path("comments")) {
				if ("site".equals(comment.path("source").asText()) && id.equals(comment.path("userId").asText())) {
					ObjectNode entry = entry(s, "comment", user, comment.path("commentTime").asLong(), comment.path("itemId").asText());
					entry.put("commentDetail", CommentRoutes.commentDetail(s, comment, login));
					JsonNode replied = CommentRoutes.siteComment(s, comment.path("repliedCommentId").getTextValue());
					if (replied != null) {
						entry.put("repliedCommentDetail", CommentRoutes.commentDetail(s, replied, login));
					}
					entries.add(entry);
				}
			}
		}
		if (!"likeItems".equals(kind)) {
			Set<String> seeded = seededCommentLikes(s);
			for (JsonNode comment : s.data.path("comments")) {
				if (!"site".equals(comment.path("source").asText())) {
					continue;
				}
				boolean own = id.equals(comment.path("userId").asText());
				JsonNode likedBy = comment.path("likedBy");
				for (int i = 0; i < likedBy.size(); i++) {
					String likerId = likedBy.get(i).asText();
					boolean wanted = "updates".equals(kind) ? id.equals(likerId) : own && !id.equals(likerId);
					ObjectNode liker = wanted ? s.find("users", "id", likerId) : null;
					if (liker != null) {
						long time = commentLikeTime(s, seeded, comment, i);
						ObjectNode entry = entry(s, "commentLike", liker, time, comment.path("itemId").asText());
						entry.put("commentDetail", CommentRoutes.commentDetail(s, comment, login));
						entries.add(entry);
					}
				}
			}
		}
		return updatePage(s, request, entries);
	}

	/**
	 * The page of update entries, newest first, older than the request's t (when given):
	 * maxActionTimeInMs is the last entry's time when older entries remain, else null.
	 */
	static ObjectNode updatePage(StubServer s, StubServer.Request request, List<ObjectNode> entries) {
		entries.sort(Comparator.comparingLong(entry -> -entry.path("actionTime").asLong()));
		String t = request.param("t");
		if (t != null && !t.isEmpty()) {
			long before = Long.parseLong(t);
			entries.removeIf(entry -> entry.path("actionTime").asLong() >= before);
		}
		ObjectNode result = s.object();
		ArrayNode page = result.putArray("updateEntries");
		for (int i = 0; i < Math.min(entries.size(), UPDATE_PAGE_SIZE); i++) {
			page.add(entries.get(i));
		}
		if (entries.size() > UPDATE_PAGE_SIZE) {
			result.put("maxActionTimeInMs", entries.get(UPDATE_PAGE_SIZE - 1).path("actionTime").asLong());
		} else {
			result.putNull("maxActionTimeInMs");
		}
		return result;
	}

	/** A MobileUpdateEntry of the given Jackson type id. */
	static ObjectNode entry(StubServer s, String type, JsonNode actionUser, long time, String itemId) {
		ObjectNode entry = s.object();
		entry.put("type", type);
		entry.put("actionUser", mobileUser(s, actionUser));
		entry.put("actionTime", time);
		entry.put("item", mobileItem(s, itemId));
		return entry;
	}

	/**
	 * When a comment like happened: for a like in the seed, a minute per place in likedBy after the
	 * comment; for a later one, the time the comments area stored when it was made.
	 */
	static long commentLikeTime(StubServer s, Set<String> seeded, JsonNode comment, int index) {
		String key = comment.path("id").asText() + "/" + comment.path("likedBy").get(index).asText();
		if (seeded.contains(key)) {
			return comment.path("commentTime").asLong() + 60000L * (index + 1);
		}
		return s.data.path("commentLikeTimes").path(key).asLong();
	}

	/** "commentId/userId" of the likes in seed-comments.json. */
	static Set<String> seededCommentLikes(StubServer s) {
		Set<String> keys = new HashSet<String>();
		InputStream in = StubServer.class.getResourceAsStream("/seed-comments.json");
		if (in == null) {
			return keys;
		}
		try {
			try {
				for (JsonNode comment : s.mapper.readTree(in).path("comments")) {
					for (JsonNode liker : comment.path("likedBy")) {
						keys.add(comment.path("id").asText() + "/" + liker.asText());
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return keys;
	}

	/** The entry of "items" with that id, whether the id is on the entry or on its "item", or null. */
	static JsonNode itemNode(StubServer s, String id) {
		for (JsonNode node : s.data.path("items")) {
			if (id.equals(node.path("id").asText()) || id.equals(node.path("item").path("id").asText())) {
				return node;
			}
		}
		return null;
	}

	/** MobileItem: id, metadata (the title), thumbnailUrl and creationTime, as "items" has them. */
	static ObjectNode mobileItem(StubServer s, String id) {
		ObjectNode item = s.object();
		item.put("id", id);
		JsonNode node = itemNode(s, id);
		if (node != null) {
			JsonNode source = node.path("item").isObject() ? node.path("item") : node;
			for (String field : new String[] {"metadata", "thumbnailUrl", "creationTime"}) {
				if (source.has(field)) {
					item.put(field, source.get(field));
				}
			}
			if (!item.has("creationTime") && source.has("minutesAgo")) {
				// The start area's items are that many minutes old at every request.
				item.put("creationTime", System.currentTimeMillis() - source.get("minutesAgo").asLong() * 60000L);
			}
		}
		return item;
	}

	/** MobileItemEntry: the item, its site and its counts as they are now, and the login user's like. */
	static ObjectNode itemEntry(StubServer s, String id, ObjectNode login) {
		JsonNode node = itemNode(s, id);
		ObjectNode entry = s.object();
		entry.put("item", mobileItem(s, id));
		entry.put("websiteName", node == null ? null : node.path("websiteName").getTextValue());
		int likes = 0;
		boolean liked = false;
		for (JsonNode like : s.data.path("itemLikes")) {
			if (id.equals(like.path("itemId").asText())) {
				likes++;
				liked |= login != null && login.path("name").asText().equals(like.path("userName").asText());
			}
		}
		entry.put("numUsersLikeIt", node != null && node.has("numUsersLikeIt") ? node.get("numUsersLikeIt").asInt() : likes);
		entry.put("likedByLoginUser", liked);
		int siteComments = 0, weiboComments = 0;
		for (JsonNode c : s.data.path("comments")) {
			if (id.equals(c.path("itemId").asText())) {
				siteComments += "site".equals(c.path("source").asText()) ? 1 : 0;
				weiboComments += "weibo".equals(c.path("source").asText()) ? 1 : 0;
			}
		}
		entry.put("numUsersCommentIt", siteComments);
		entry.put("numWeiboCommentIt", weiboComments);
		return entry;
	}

	/** MobileUser without the account's secrets; no user gives an anonymous one. */
	static ObjectNode mobileUser(StubServer s, JsonNode user) {
		ObjectNode json = s.object();
		if (user != null) {
			for (String field : new String[] {"id", "screenName", "name", "imageName", "description"}) {
				json.put(field, user.path(field).getTextValue());
			}
			json.put("legacy", user.path("legacy").asBoolean());
		}
		return json;
	}

	/** The seeded user the session is logged in as (by name, else id), or null. */
	static ObjectNode loginUser(StubServer s, StubServer.Request request) {
		if (request.session == null || request.session.userName == null || !s.data.path("users").isArray()) {
			return null;
		}
		ObjectNode user = s.find("users", "name", request.session.userName);
		return user != null ? user : s.find("users", "id", request.session.userName);
	}

	private static void addIfFound(List<ObjectNode> users, ObjectNode user) {
		if (user != null) {
			users.add(user);
		}
	}

	private static String refuse(StubServer.Request request, int status, String message) {
		request.status = status;
		return message;
	}
}
