/*
 * Part of the backend stand-in (not the real server): updates, notifications and messages.
 *
 * State it keeps in s.data (seed-messages.json):
 * - "messages": [{id, senderId, receiverId (user ids), content, creationTime (ms), read (by the
 *   receiver), deletedBy: [user ids who deleted it from their own view]}].
 * - "notificationState": {userName: {readBefore (ms), seen: [notification keys]}}: a notification
 *   is unread while it is newer than readBefore and its key is not in seen.
 * - "feedbacks": [{userId (null when anonymous), content, info, time}], what SendFeedbackTask sent.
 * Notifications and updates are not stored: they are computed from what users did, as the other
 * areas keep it: "itemLikes" and "follows" (user names) and "newFollowers" (the users area's),
 * "comments" with their "likedBy" (the comments area's), "items" (the start area's); the
 * discussion count is the discussion area's (its threads' "unread"). When a comment
 * like happened is worked out as the users area does it (from the comments area's "commentLikeTimes").
 */
package stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class UpdateRoutes {
	/** Messages per page of a chat. */
	static final int MESSAGE_PAGE_SIZE = 10;
	/** How many of the newest notifications the aggregated view groups. */
	static final int AGGREGATED_NOTIFICATIONS = 30;
	/** How many notifications the history holds. */
	static final int HISTORY_SIZE = 100;
	/** The longest private message, counted as the app counts (ASCII half a character). */
	static final int MAX_MESSAGE_LENGTH = 300;

	static void register(final StubServer s) {
		// The updates feeds, newest first, the entries older than t when it is given: everybody's,
		// and (login required) those of the users the login user follows, of group g when given.
		s.route("GET", "update/site", request -> updates(s, request, null));
		s.route("GET", "update/friends", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			Set<String> friends = new HashSet<String>();
			for (JsonNode edge : s.data.path("follows")) {
				if (login.path("name").asText().equals(edge.path("from").asText())) {
					friends.add(edge.path("to").asText());
				}
			}
			String group = request.param("g");
			if (group != null && !group.isEmpty()) {
				friends.retainAll(groupMembers(s, group));
			}
			return updates(s, request, friends);
		});

		// The unread counts of the login user.
		s.route("GET", "notification/count", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			int notifications = 0;
			for (Notification n : notifications(s, login)) {
				notifications += n.type.equals("FOLLOW") || !unread(s, login, n) ? 0 : 1;
			}
			int messages = 0;
			for (JsonNode m : s.data.path("messages")) {
				if (isTo(m, login) && !m.path("read").asBoolean() && !deletedBy(m, login)) {
					messages++;
				}
			}
			ObjectNode result = s.object();
			result.put("numFollowNotification", s.data.path("newFollowers").path(login.path("name").asText()).asInt());
			result.put("numMsg", messages);
			result.put("notificationCount", notifications);
			result.put("discussGroupNotificationCount", DiscussRoutes.unreadCount(s, login.path("name").asText()));
			return result;
		});

		// The newest notifications, grouped per article (likes of it, and comments on it grouped
		// per comment with the likes of the login user's comments) and the new followers. From
		// then on they count as read.
		s.route("GET", "notification", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			List<Notification> all = notifications(s, login);
			List<Notification> newest = all.subList(0, Math.min(all.size(), AGGREGATED_NOTIFICATIONS));
			ObjectNode result = s.object();
			result.put("notificationAggregates", aggregates(s, login, newest));
			ArrayNode seen = ShareRoutes.arrayOf(state(s, login), "seen");
			for (Notification n : all) {
				if (unread(s, login, n)) {
					seen.add(n.key);
				}
			}
			return result;
		});

		// All notifications, newest first, one by one.
		s.route("GET", "notification/more", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			ObjectNode result = s.object();
			ArrayNode notifications = result.putArray("notifications");
			List<Notification> all = notifications(s, login);
			for (Notification n : all.subList(0, Math.min(all.size(), HISTORY_SIZE))) {
				notifications.add(n.json);
			}
			return result;
		});

		// The login user's conversations, the newest first: the last message and how many there
		// are. The messages received count as read from then on.
		s.route("GET", "message", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			Map<String, List<ObjectNode>> chats = new LinkedHashMap<String, List<ObjectNode>>();
			for (ObjectNode m : visibleMessages(s, login, null)) {
				String other = isTo(m, login) ? m.path("senderId").asText() : m.path("receiverId").asText();
				if (!chats.containsKey(other)) {
					chats.put(other, new ArrayList<ObjectNode>());
				}
				chats.get(other).add(m);
			}
			ObjectNode result = s.object();
			ArrayNode chatInfos = result.putArray("chatInfos");
			for (List<ObjectNode> chat : chats.values()) {
				ObjectNode chatInfo = chatInfos.addObject();
				chatInfo.put("privateMsg", privateMsg(s, chat.get(0)));
				chatInfo.put("totalCount", chat.size());
			}
			for (JsonNode m : s.data.path("messages")) {
				if (isTo(m, login)) {
					((ObjectNode) m).put("read", true);
				}
			}
			return result;
		});

		// Page p (from 0) of the chat with the user whose screen name is u, newest first; what u
		// sent counts as read from then on.
		s.route("GET", "message/detail", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			ObjectNode other = s.find("users", "screenName", request.param("u"));
			if (other == null) {
				return refuse(request, 404, "no such user: " + request.param("u"));
			}
			List<ObjectNode> chat = visibleMessages(s, login, other);
			int page = Math.max(0, request.intParam("p", 0));
			ObjectNode result = s.object();
			ArrayNode messages = result.putArray("messages");
			for (int i = page * MESSAGE_PAGE_SIZE; i < Math.min(chat.size(), (page + 1) * MESSAGE_PAGE_SIZE); i++) {
				messages.add(privateMsg(s, chat.get(i)));
			}
			for (ObjectNode m : chat) {
				if (isTo(m, login)) {
					m.put("read", true);
				}
			}
			return result;
		});

		// Sends c to the user whose screen name is u; it stays unread for u until u reads it.
		s.route("POST", "message/add", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			ObjectNode other = s.find("users", "screenName", request.param("u"));
			String content = request.param("c");
			String error = null;
			if (other == null) {
				error = "收信人不存在";
			} else if (other == login) {
				error = "不能给自己发私信";
			} else if (content == null || content.trim().isEmpty()) {
				error = "私信内容不能为空";
			} else if (displayLength(content) > MAX_MESSAGE_LENGTH) {
				error = "私信不能超过" + MAX_MESSAGE_LENGTH + "字";
			}
			ObjectNode result = s.object();
			if (error != null) {
				result.put("success", false);
				result.put("error", error);
				return result;
			}
			ObjectNode message = ShareRoutes.arrayOf(s.data, "messages").addObject();
			message.put("id", nextMessageId(s));
			message.put("senderId", login.path("id").asText());
			message.put("receiverId", other.path("id").asText());
			message.put("content", content);
			message.put("creationTime", System.currentTimeMillis());
			message.put("read", false);
			message.putArray("deletedBy");
			result.put("success", true);
			result.put("id", message.path("id").asText());
			result.put("userName", other.path("screenName").asText());
			result.put("userPic", other.path("imageName").getTextValue());
			return result;
		});

		// Removes the message mid from the login user's own view of the chat.
		s.route("POST", "message/detail/delete", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			ShareRoutes.arrayOf(s.data, "messages");
			ObjectNode message = s.find("messages", "id", request.param("mid"));
			if (message == null || !isTo(message, login) && !isFrom(message, login)) {
				return refuse(request, 404, "no such message: " + request.param("mid"));
			}
			deleteFor(message, login);
			return s.object();
		});

		// Removes the whole chat with the user whose screen name is u from the login user's view.
		s.route("POST", "message/chat/delete", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			ObjectNode other = s.find("users", "screenName", request.param("u"));
			if (other == null) {
				return refuse(request, 404, "no such user: " + request.param("u"));
			}
			for (ObjectNode m : visibleMessages(s, login, other)) {
				deleteFor(m, login);
			}
			return s.object();
		});

		// Whom the login user can write to: the users of their conversations (newest first), then
		// the users they follow that are not among those.
		s.route("GET", "message/receivers", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			List<String> ids = new ArrayList<String>();
			for (ObjectNode m : visibleMessages(s, login, null)) {
				String other = isTo(m, login) ? m.path("senderId").asText() : m.path("receiverId").asText();
				if (!ids.contains(other)) {
					ids.add(other);
				}
			}
			ObjectNode result = s.object();
			ArrayNode contacts = result.putArray("contacts");
			for (String id : ids) {
				ObjectNode user = s.find("users", "id", id);
				if (user != null) {
					contacts.add(UserRoutes.mobileUser(s, user));
				}
			}
			List<JsonNode> edges = new ArrayList<JsonNode>();
			for (JsonNode edge : s.data.path("follows")) {
				if (login.path("name").asText().equals(edge.path("from").asText())) {
					edges.add(edge);
				}
			}
			edges.sort(Comparator.comparingLong(edge -> -edge.path("time").asLong()));
			ArrayNode followings = result.putArray("followings");
			for (JsonNode edge : edges) {
				ObjectNode user = s.find("users", "name", edge.path("to").asText());
				if (user != null && !ids.contains(user.path("id").asText())) {
					followings.add(UserRoutes.mobileUser(s, user));
				}
			}
			return result;
		});

		// Feedback (c) with the app's and the device's description (info).
		s.route("POST", "feedback", request -> {
			String content = request.param("c");
			if (content == null || content.trim().isEmpty()) {
				return refuse(request, 400, "c is required");
			}
			ObjectNode login = UserRoutes.loginUser(s, request);
			ObjectNode feedback = ShareRoutes.arrayOf(s.data, "feedbacks").addObject();
			feedback.put("userId", login == null ? null : login.path("id").asText());
			feedback.put("content", content);
			feedback.put("info", request.param("info"));
			feedback.put("time", System.currentTimeMillis());
			return s.object();
		});
	}

	// updates

	/**
	 * One page of updates (item likes, site comments, comment likes) by the given users (names),
	 * or by everybody when null. maxActionTimeInMs is the last entry's time when older entries
	 * remain, else null.
	 */
	private static ObjectNode updates(StubServer s, StubServer.Request request, Set<String> userNames) {
		ObjectNode login = UserRoutes.loginUser(s, request);
		List<ObjectNode> entries = new ArrayList<ObjectNode>();
		for (JsonNode like : s.data.path("itemLikes")) {
			ObjectNode user = like.path("userName").isTextual() ? s.find("users", "name", like.get("userName").asText()) : null;
			if (user != null && (userNames == null || userNames.contains(user.path("name").asText()))) {
				ObjectNode entry = UserRoutes.entry(s, "itemLike", user, like.path("time").asLong(), like.path("itemId").asText());
				entry.put("itemEntry", UserRoutes.itemEntry(s, like.path("itemId").asText(), login));
				entries.add(entry);
			}
		}
		Set<String> seeded = UserRoutes.seededCommentLikes(s);
		for (JsonNode comment : siteComments(s)) {
			ObjectNode user = s.find("users", "id", comment.path("userId").asText());
			if (user != null && (userNames == null || userNames.contains(user.path("name").asText()))) {
				ObjectNode entry = UserRoutes.entry(s, "comment", user, comment.path("commentTime").asLong(), comment.path("itemId").asText());
				entry.put("commentDetail", CommentRoutes.commentDetail(s, comment, login));
				JsonNode replied = CommentRoutes.siteComment(s, comment.path("repliedCommentId").getTextValue());
				if (replied != null) {
					entry.put("repliedCommentDetail", CommentRoutes.commentDetail(s, replied, login));
				}
				entries.add(entry);
			}
			JsonNode likedBy = comment.path("likedBy");
			for (int i = 0; i < likedBy.size(); i++) {
				ObjectNode liker = s.find("users", "id", likedBy.get(i).asText());
				if (liker != null && (userNames == null || userNames.contains(liker.path("name").asText()))) {
					ObjectNode entry = UserRoutes.entry(s, "commentLike", liker, UserRoutes.commentLikeTime(s, seeded, comment, i), comment.path("itemId").asText());
					entry.put("commentDetail", CommentRoutes.commentDetail(s, comment, login));
					entries.add(entry);
				}
			}
		}
		return UserRoutes.updatePage(s, request, entries);
	}

	/** The names and ids of the members of the discussion area's group with that id. */
	private static Set<String> groupMembers(StubServer s, String groupId) {
		Set<String> members = new HashSet<String>();
		JsonNode groups = s.data.path("groups");
		for (JsonNode group : groups.isObject() ? groups.path("groups") : groups) {
			if (groupId.equals(group.path("id").asText())) {
				for (JsonNode member : group.path("members")) {
					String m = member.isTextual() ? member.asText() : member.path(member.has("name") ? "name" : "userName").asText();
					ObjectNode user = s.find("users", "id", m);
					members.add(user == null ? m : user.path("name").asText());
				}
			}
		}
		return members;
	}

	// notifications

	/** A notification of the login user: its key, kind, time, item and its MobileNotification JSON. */
	private static final class Notification {
		String key;
		String type;
		long time;
		String itemId;
		JsonNode comment;
		ObjectNode eventUser;
		ObjectNode json;
	}

	/**
	 * What others did that concerns the login user, newest first: ITEM_LIKE (a like of an item
	 * after the user liked it), COMMENT (a reply to the user's comment, or a comment on an item
	 * after the user liked it), AT (another comment naming "@screen name"), COMMENT_LIKE (a like
	 * of the user's comment) and FOLLOW.
	 */
	private static List<Notification> notifications(StubServer s, ObjectNode login) {
		String name = login.path("name").asText();
		String id = login.path("id").asText();
		Map<String, Long> myLikes = new LinkedHashMap<String, Long>();
		for (JsonNode like : s.data.path("itemLikes")) {
			if (name.equals(like.path("userName").asText())) {
				myLikes.put(like.path("itemId").asText(), like.path("time").asLong());
			}
		}
		List<Notification> result = new ArrayList<Notification>();
		for (JsonNode like : s.data.path("itemLikes")) {
			String itemId = like.path("itemId").asText();
			ObjectNode user = like.path("userName").isTextual() ? s.find("users", "name", like.get("userName").asText()) : null;
			if (user != null && user != login && myLikes.containsKey(itemId) && like.path("time").asLong() > myLikes.get(itemId)) {
				result.add(notification(s, "ITEM_LIKE/" + itemId + "/" + user.path("name").asText(), "ITEM_LIKE", user,
						like.path("time").asLong(), itemId, null));
			}
		}
		Set<String> seeded = UserRoutes.seededCommentLikes(s);
		String at = "@" + login.path("screenName").asText();
		for (JsonNode comment : siteComments(s)) {
			String itemId = comment.path("itemId").asText();
			long time = comment.path("commentTime").asLong();
			ObjectNode user = s.find("users", "id", comment.path("userId").asText());
			if (user != null && user != login) {
				JsonNode replied = CommentRoutes.siteComment(s, comment.path("repliedCommentId").getTextValue());
				boolean reply = replied != null && id.equals(replied.path("userId").asText());
				boolean onMyItem = myLikes.containsKey(itemId) && time > myLikes.get(itemId);
				if (reply || onMyItem) {
					result.add(notification(s, "COMMENT/" + comment.path("id").asText(), "COMMENT", user, time, itemId, comment));
				} else if (comment.path("content").asText().contains(at)) {
					result.add(notification(s, "AT/" + comment.path("id").asText(), "AT", user, time, itemId, comment));
				}
			}
			if (id.equals(comment.path("userId").asText())) {
				JsonNode likedBy = comment.path("likedBy");
				for (int i = 0; i < likedBy.size(); i++) {
					ObjectNode liker = s.find("users", "id", likedBy.get(i).asText());
					if (liker != null && liker != login) {
						result.add(notification(s, "COMMENT_LIKE/" + comment.path("id").asText() + "/" + liker.path("id").asText(),
								"COMMENT_LIKE", liker, UserRoutes.commentLikeTime(s, seeded, comment, i), itemId, comment));
					}
				}
			}
		}
		for (JsonNode edge : s.data.path("follows")) {
			ObjectNode user = name.equals(edge.path("to").asText()) ? s.find("users", "name", edge.path("from").asText()) : null;
			if (user != null) {
				result.add(notification(s, "FOLLOW/" + user.path("name").asText(), "FOLLOW", user, edge.path("time").asLong(), null, null));
			}
		}
		result.sort(Comparator.comparingLong(n -> -n.time));
		return result;
	}

	private static Notification notification(StubServer s, String key, String type, ObjectNode user, long time,
			String itemId, JsonNode comment) {
		Notification n = new Notification();
		n.key = key;
		n.type = type;
		n.time = time;
		n.itemId = itemId;
		n.comment = comment;
		n.eventUser = UserRoutes.mobileUser(s, user);
		n.json = s.object();
		n.json.put("@type", itemId == null ? "notification" : "article");
		n.json.put("type", type);
		n.json.put("eventUser", n.eventUser);
		n.json.put("time", time);
		if (itemId != null) {
			n.json.put("item", UserRoutes.mobileItem(s, itemId));
		}
		return n;
	}

	/**
	 * MobileNotificationAggregates, the newest first: one "updateAggregate" per item (its likes,
	 * and one group per comment: a comment of another user, or one of the login user's comments
	 * with who liked it) and one "aggregate" of the follows, oldest first.
	 */
	private static ArrayNode aggregates(StubServer s, ObjectNode login, List<Notification> notifications) {
		ArrayNode result = s.mapper.createArrayNode();
		Map<String, ObjectNode> byItem = new LinkedHashMap<String, ObjectNode>();
		Map<String, ObjectNode> groups = new LinkedHashMap<String, ObjectNode>();
		ObjectNode follows = null;
		for (Notification n : notifications) {
			if (n.itemId == null) {
				if (follows == null) {
					follows = result.addObject();
					follows.put("type", "aggregate");
					follows.putArray("notifications");
				}
				((ArrayNode) follows.get("notifications")).insert(0, n.json);
				continue;
			}
			ObjectNode aggregate = byItem.get(n.itemId);
			if (aggregate == null) {
				aggregate = result.addObject();
				aggregate.put("type", "updateAggregate");
				aggregate.put("item", UserRoutes.mobileItem(s, n.itemId));
				aggregate.putArray("notifications");
				aggregate.putArray("itemLikeNotifications");
				aggregate.putArray("commentNotificationGroups");
				byItem.put(n.itemId, aggregate);
			}
			((ArrayNode) aggregate.get("notifications")).add(n.json);
			if (n.type.equals("ITEM_LIKE")) {
				((ArrayNode) aggregate.get("itemLikeNotifications")).add(n.json);
				continue;
			}
			String commentId = n.comment.path("id").asText();
			ObjectNode group = groups.get(commentId);
			if (group == null) {
				group = ((ArrayNode) aggregate.get("commentNotificationGroups")).addObject();
				group.put("detail", CommentRoutes.commentDetail(s, n.comment, login));
				group.putArray("likedUsers");
				groups.put(commentId, group);
			}
			if (n.type.equals("COMMENT_LIKE")) {
				((ArrayNode) group.get("likedUsers")).add(n.eventUser);
			}
		}
		return result;
	}

	private static boolean unread(StubServer s, ObjectNode login, Notification n) {
		ObjectNode state = state(s, login);
		if (n.time <= state.path("readBefore").asLong()) {
			return false;
		}
		for (JsonNode key : state.path("seen")) {
			if (n.key.equals(key.asText())) {
				return false;
			}
		}
		return true;
	}

	private static ObjectNode state(StubServer s, ObjectNode login) {
		return ShareRoutes.objectOf(ShareRoutes.objectOf(s.data, "notificationState"), login.path("name").asText());
	}

	// messages

	/** The messages the login user has not deleted, with other (or anybody when null), newest first. */
	private static List<ObjectNode> visibleMessages(StubServer s, ObjectNode login, ObjectNode other) {
		List<ObjectNode> result = new ArrayList<ObjectNode>();
		for (JsonNode m : s.data.path("messages")) {
			boolean mine = isTo(m, login) || isFrom(m, login);
			boolean withOther = other == null || isTo(m, other) || isFrom(m, other);
			if (mine && withOther && !deletedBy(m, login)) {
				result.add((ObjectNode) m);
			}
		}
		result.sort(Comparator.comparingLong(m -> -m.path("creationTime").asLong()));
		return result;
	}

	/** MobilePrivateMsg. */
	private static ObjectNode privateMsg(StubServer s, JsonNode m) {
		ObjectNode json = s.object();
		json.put("id", m.path("id").asText());
		json.put("sender", UserRoutes.mobileUser(s, s.find("users", "id", m.path("senderId").asText())));
		json.put("receiver", UserRoutes.mobileUser(s, s.find("users", "id", m.path("receiverId").asText())));
		json.put("content", m.path("content").asText());
		json.put("read", m.path("read").asBoolean());
		json.put("creationTime", m.path("creationTime").asLong());
		return json;
	}

	private static boolean isTo(JsonNode m, JsonNode user) {
		return user.path("id").asText().equals(m.path("receiverId").asText());
	}

	private static boolean isFrom(JsonNode m, JsonNode user) {
		return user.path("id").asText().equals(m.path("senderId").asText());
	}

	private static boolean deletedBy(JsonNode m, JsonNode user) {
		for (JsonNode id : m.path("deletedBy")) {
			if (user.path("id").asText().equals(id.asText())) {
				return true;
			}
		}
		return false;
	}

	private static void deleteFor(ObjectNode m, JsonNode user) {
		if (!deletedBy(m, user)) {
			ShareRoutes.arrayOf(m, "deletedBy").add(user.path("id").asText());
		}
	}

	/** "m" followed by one more than the highest number among the message ids. */
	private static String nextMessageId(StubServer s) {
		int max = 0;
		for (JsonNode m : s.data.path("messages")) {
			String id = m.path("id").asText();
			if (id.matches("m\\d+")) {
				max = Math.max(max, Integer.parseInt(id.substring(1)));
			}
		}
		return "m" + (max + 1);
	}

	/** As Utils.getDisplayLength: characters below 128 count half, rounded down. */
	private static int displayLength(String text) {
		double length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += text.charAt(i) < 128 ? 0.5 : 1;
		}
		return (int) Math.floor(length);
	}

	// shared JSON

	private static List<JsonNode> siteComments(StubServer s) {
		List<JsonNode> result = new ArrayList<JsonNode>();
		for (JsonNode c : s.data.path("comments")) {
			if ("site".equals(c.path("source").asText())) {
				result.add(c);
			}
		}
		return result;
	}

	private static String refuse(StubServer.Request request, int status, String message) {
		request.status = status;
		return message;
	}
}
