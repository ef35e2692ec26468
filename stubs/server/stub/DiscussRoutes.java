/*
 * Part of the backend stand-in (not the real server): discussion groups.
 *
 * State it reads from s.data (seed-discuss.json):
 * - "groups": [{id, name, members: [user name]}]; the users area lists a user's groups from it.
 * - "threads": [{id, groupId, userName (the owner), title, content, imageId (one of "itemImages",
 *   optional), minutesAgo (creation time is that long before the request), unread: {user name:
 *   number of the thread's comments that user has not read}}]. Opening a thread's comments sets
 *   the login user's count to 0. The updates area sums these counts for notification/count.
 * - "discussComments": [{id, threadId, userName, content, imageId (optional), repliedCommentId
 *   (optional), minutesAgo, deleted (optional)}]. A deleted comment is not listed, but still shows
 *   (flagged, without text) as the comment another one replies to.
 * - "discussPageSize": entries per page.
 * It also reads "users" (by name) and "itemImages" (an image's size).
 *
 * Every path needs a login (403 otherwise). Pages: the param "p" is the page wanted, from 0;
 * answers give "pageNum" (the page returned) and "pageCount".
 * - GET discuss/user/threads: the login user's threads, latest activity first, as threadInfos
 *   [{thread, numUnreadComments}];
 * - GET discuss/user/replied-threads: the others' threads the login user commented on, the same;
 * - GET discuss/thread/comments (threadId): {thread, commentEntries [{comment, repliedComment}]},
 *   oldest comment first; marks the thread read for the login user;
 * - GET discuss/group/members (groupId): {users}, in the group's order;
 * - GET discuss/user/unread-count: {numUnreadThreadComments (in the user's threads),
 *   numUnreadRepliedComments (in the threads the user replied to)}.
 */
package stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class DiscussRoutes {
	private static final long ONE_MINUTE = 60 * 1000L;

	static void register(final StubServer s) {
		s.route("GET", "discuss/user/threads", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			return threadInfos(s, request, login, ownThreads(s, login.path("name").asText()));
		});

		s.route("GET", "discuss/user/replied-threads", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			return threadInfos(s, request, login, repliedThreads(s, login.path("name").asText()));
		});

		s.route("GET", "discuss/thread/comments", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			ObjectNode thread = s.find("threads", "id", request.param("threadId"));
			if (thread == null) {
				return refuse(request, 404, "no such thread: " + request.param("threadId"));
			}
			List<JsonNode> all = comments(s, thread.path("id").asText());
			List<JsonNode> listed = new ArrayList<JsonNode>();
			for (JsonNode comment : all) {
				if (!comment.path("deleted").asBoolean()) {
					listed.add(comment);
				}
			}
			int pageSize = pageSize(s);
			int pageNum = Math.max(0, request.intParam("p", 0));
			ArrayNode entries = s.mapper.createArrayNode();
			for (int i = pageNum * pageSize; i < Math.min(listed.size(), (pageNum + 1) * pageSize); i++) {
				JsonNode comment = listed.get(i);
				ObjectNode entry = entries.addObject();
				entry.put("comment", comment(s, comment, all));
				JsonNode replied = s.find("discussComments", "id", comment.path("repliedCommentId").getTextValue());
				if (replied != null) {
					entry.put("repliedComment", comment(s, replied, comments(s, replied.path("threadId").asText())));
				}
			}
			// The login user has now seen the thread.
			if (thread.path("unread").isObject()) {
				((ObjectNode) thread.get("unread")).remove(login.path("name").asText());
			}
			ObjectNode result = s.object();
			result.put("thread", thread(s, thread));
			result.put("commentEntries", entries);
			result.put("pageCount", pageCount(listed.size(), pageSize));
			result.put("pageNum", pageNum);
			return result;
		});

		s.route("GET", "discuss/group/members", request -> {
			if (UserRoutes.loginUser(s, request) == null) {
				return refuse(request, 403, "login required");
			}
			ObjectNode group = s.find("groups", "id", request.param("groupId"));
			if (group == null) {
				return refuse(request, 404, "no such group: " + request.param("groupId"));
			}
			List<ObjectNode> members = new ArrayList<ObjectNode>();
			for (JsonNode member : group.path("members")) {
				ObjectNode user = s.find("users", "name", member.asText());
				if (user != null) {
					members.add(user);
				}
			}
			int pageSize = pageSize(s);
			int pageNum = Math.max(0, request.intParam("p", 0));
			ArrayNode users = s.mapper.createArrayNode();
			for (int i = pageNum * pageSize; i < Math.min(members.size(), (pageNum + 1) * pageSize); i++) {
				users.add(UserRoutes.mobileUser(s, members.get(i)));
			}
			ObjectNode result = s.object();
			result.put("users", users);
			result.put("pageCount", pageCount(members.size(), pageSize));
			result.put("pageNum", pageNum);
			return result;
		});

		s.route("GET", "discuss/user/unread-count", request -> {
			ObjectNode login = UserRoutes.loginUser(s, request);
			if (login == null) {
				return refuse(request, 403, "login required");
			}
			String name = login.path("name").asText();
			ObjectNode result = s.object();
			result.put("numUnreadThreadComments", unread(ownThreads(s, name), name));
			result.put("numUnreadRepliedComments", unread(repliedThreads(s, name), name));
			return result;
		});
	}

	/**
	 * The discussion comments the user (by name) has not read, over every thread; what the
	 * discussion part of notification/count is.
	 */
	static int unreadCount(StubServer s, String userName) {
		List<JsonNode> threads = new ArrayList<JsonNode>();
		for (JsonNode thread : s.data.path("threads")) {
			threads.add(thread);
		}
		return unread(threads, userName);
	}

	private static int unread(List<JsonNode> threads, String userName) {
		int unread = 0;
		for (JsonNode thread : threads) {
			unread += thread.path("unread").path(userName).asInt();
		}
		return unread;
	}

	private static List<JsonNode> ownThreads(StubServer s, String userName) {
		List<JsonNode> threads = new ArrayList<JsonNode>();
		for (JsonNode thread : s.data.path("threads")) {
			if (userName.equals(thread.path("userName").asText())) {
				threads.add(thread);
			}
		}
		return threads;
	}

	private static List<JsonNode> repliedThreads(StubServer s, String userName) {
		List<JsonNode> threads = new ArrayList<JsonNode>();
		for (JsonNode thread : s.data.path("threads")) {
			if (userName.equals(thread.path("userName").asText())) {
				continue;
			}
			for (JsonNode comment : comments(s, thread.path("id").asText())) {
				if (userName.equals(comment.path("userName").asText()) && !comment.path("deleted").asBoolean()) {
					threads.add(thread);
					break;
				}
			}
		}
		return threads;
	}

	/** A page of the threads, latest activity first, as MobileDiscussThreadInfos of the user. */
	private static ObjectNode threadInfos(StubServer s, StubServer.Request request, ObjectNode login, List<JsonNode> threads) {
		long now = System.currentTimeMillis();
		threads.sort(Comparator.comparingLong((JsonNode thread) -> -lastCommentTime(s, thread, now)));
		int pageSize = pageSize(s);
		int pageNum = Math.max(0, request.intParam("p", 0));
		String name = login.path("name").asText();
		ArrayNode infos = s.mapper.createArrayNode();
		for (int i = pageNum * pageSize; i < Math.min(threads.size(), (pageNum + 1) * pageSize); i++) {
			ObjectNode info = infos.addObject();
			info.put("thread", thread(s, threads.get(i)));
			info.put("numUnreadComments", threads.get(i).path("unread").path(name).asLong());
		}
		ObjectNode result = s.object();
		result.put("threadInfos", infos);
		result.put("pageCount", pageCount(threads.size(), pageSize));
		result.put("pageNum", pageNum);
		return result;
	}

	/** The thread's comments, deleted ones included, oldest first. */
	private static List<JsonNode> comments(StubServer s, String threadId) {
		List<JsonNode> comments = new ArrayList<JsonNode>();
		for (JsonNode comment : s.data.path("discussComments")) {
			if (threadId.equals(comment.path("threadId").asText())) {
				comments.add(comment);
			}
		}
		comments.sort(Comparator.comparingLong((JsonNode comment) -> -comment.path("minutesAgo").asLong()));
		return comments;
	}

	private static long time(JsonNode node, long now) {
		return now - node.path("minutesAgo").asLong() * ONE_MINUTE;
	}

	/** The time of the newest comment still there, else the thread's own. */
	private static long lastCommentTime(StubServer s, JsonNode thread, long now) {
		long last = time(thread, now);
		for (JsonNode comment : comments(s, thread.path("id").asText())) {
			if (!comment.path("deleted").asBoolean()) {
				last = Math.max(last, time(comment, now));
			}
		}
		return last;
	}

	/** MobileDiscussThread. */
	private static ObjectNode thread(StubServer s, JsonNode thread) {
		long now = System.currentTimeMillis();
		int numComments = 0;
		for (JsonNode comment : comments(s, thread.path("id").asText())) {
			numComments += comment.path("deleted").asBoolean() ? 0 : 1;
		}
		ObjectNode json = s.object();
		json.put("id", thread.path("id").asText());
		json.put("title", thread.path("title").asText());
		json.put("user", UserRoutes.mobileUser(s, s.find("users", "name", thread.path("userName").asText())));
		json.put("content", thread.path("content").asText());
		ObjectNode image = image(s, thread.path("imageId").getTextValue());
		if (image != null) {
			json.put("image", image);
		}
		json.put("creationTime", time(thread, now));
		json.put("lastCommentTime", lastCommentTime(s, thread, now));
		json.put("numComments", numComments);
		return json;
	}

	/**
	 * MobileDiscussComment; its floor is its place among all the thread's comments (from 1). A
	 * deleted one keeps no text or image.
	 */
	private static ObjectNode comment(StubServer s, JsonNode comment, List<JsonNode> threadComments) {
		boolean deleted = comment.path("deleted").asBoolean();
		ObjectNode json = s.object();
		json.put("id", comment.path("id").asText());
		json.put("threadId", comment.path("threadId").asText());
		json.put("user", UserRoutes.mobileUser(s, s.find("users", "name", comment.path("userName").asText())));
		json.put("content", deleted ? "" : comment.path("content").asText());
		ObjectNode image = deleted ? null : image(s, comment.path("imageId").getTextValue());
		if (image != null) {
			json.put("image", image);
		}
		if (comment.path("repliedCommentId").isTextual()) {
			json.put("repliedCommentId", comment.path("repliedCommentId").asText());
		}
		json.put("creationTime", time(comment, System.currentTimeMillis()));
		json.put("deleted", deleted);
		json.put("floor", threadComments.indexOf(comment) + 1);
		return json;
	}

	/** MobileImage of one of the "itemImages", or null. */
	private static ObjectNode image(StubServer s, String imageId) {
		JsonNode size = imageId == null ? null : s.data.path("itemImages").get(imageId);
		if (size == null) {
			return null;
		}
		ObjectNode image = s.object();
		image.put("id", imageId);
		image.put("width", size.path("width").asInt(640));
		image.put("height", size.path("height").asInt(384));
		return image;
	}

	private static int pageSize(StubServer s) {
		return Math.max(1, s.data.path("discussPageSize").asInt(10));
	}

	private static int pageCount(int size, int pageSize) {
		return (size + pageSize - 1) / pageSize;
	}

	private static String refuse(StubServer.Request request, int status, String message) {
		request.status = status;
		return message;
	}
}
