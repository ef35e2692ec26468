/*
 * Part of the backend stand-in (not the real server): article pages, images and view records.
 *
 * State it reads from s.data:
 * - "items", "itemImages" (seed-articles.json, the start area): an article's title (metadata),
 *   source, display time, counts and its images' sizes; "comments" and "itemLikes" (comments and
 *   share areas), when kept, give the comment counts and likedByLoginUser.
 * - "contents" (seed-contents.json): {itemId: {paragraphs, imageDescriptions}}; a paragraph is
 *   HTML, or "{image:ID}" for an image of "itemImages". Links in paragraphs: an internal link is
 *   <a class="qualeto-link" data-link-id="ID">, anything else with an href is external.
 * - "linkContents" (seed-contents.json): {linkId: {title, paragraphs}}, the pages internal links
 *   point at.
 * - "collections" (seed-contents.json): [{screenName, folderName, itemIds}], users' collection
 *   folders; a paragraph links one as <a data-folder-name="NAME" data-screen-name="SN">, and a
 *   subscription (a site category of "siteCategories") as <a data-subscription-id="ID"
 *   data-subscription-name="NAME">.
 * State it keeps:
 * - "itemViews": [{itemId, userName (null when anonymous), device, time}], the recorded views.
 *
 * Paths:
 * - GET batch/item/contents/v4?ids=a,b: {contents: [{id, title, websiteName, sourceUrl,
 *   displayTime, numUsersLikeIt, numUsersWithoutNameLikeIt, likedByLoginUser, numUsersCommentIt,
 *   numWeiboCommentIt, content (HTML with the element id="article"; images as Utils'
 *   QUALETO_IMAGE_NODE reads them), imageIds, relatedItems [{id, title}]}]}; unknown ids are left
 *   out.
 * - GET item/images?id=: {images: [{id, width, height, description}]}, the article's images.
 * - GET link/content?id=: {title, url} of an internal link; GET link/page/{id} is that page.
 * - GET item/source/{id}: the article's page on its source site (sourceUrl).
 * - GET collection/page?folderName=&sn=: the titles of a collection folder's articles;
 *   GET subscription/page/{id}: the newest titles of a site category.
 * - POST record/view (id) and POST record/views (ids=a,b): store views; {numViews} / {recorded}.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class ArticleRoutes {
	private static final long ONE_MINUTE = 60 * 1000L;
	private static final int RELATED_ITEMS = 3;
	private static final String IMAGE_PARAGRAPH = "{image:";

	static void register(final StubServer s) {
		s.route("GET", "batch/item/contents/v4", request -> {
			List<String> ids = ids(request.param("ids"));
			if (ids.isEmpty()) {
				request.status = 400;
				return "missing ids";
			}
			ObjectNode result = s.object();
			ArrayNode contents = result.putArray("contents");
			for (String id : ids) {
				ObjectNode item = s.find("items", "id", id);
				if (item != null) {
					contents.add(content(s, request, item));
				}
			}
			return result;
		});

		s.route("GET", "item/images", request -> {
			ObjectNode item = s.find("items", "id", request.param("id"));
			if (item == null) {
				request.status = 404;
				return "no such item: " + request.param("id");
			}
			JsonNode descriptions = s.data.path("contents").path(item.path("id").asText()).path("imageDescriptions");
			ObjectNode result = s.object();
			ArrayNode images = result.putArray("images");
			for (String imageId : imageIds(s, item)) {
				JsonNode size = s.data.path("itemImages").path(imageId);
				ObjectNode image = images.addObject();
				image.put("id", imageId);
				image.put("width", size.path("width").asInt(640));
				image.put("height", size.path("height").asInt(384));
				image.put("description", descriptions.path(imageId).asText());
			}
			return result;
		});

		s.route("GET", "link/content", request -> {
			String linkId = request.param("id");
			JsonNode link = linkId == null ? null : s.data.path("linkContents").get(linkId);
			if (link == null) {
				request.status = 404;
				return "no such link: " + linkId;
			}
			ObjectNode result = s.object();
			result.put("title", link.path("title").asText());
			result.put("url", s.url() + "app/mobile/link/page/" + linkId);
			return result;
		});

		s.route("GET", "link/page/*", request -> {
			String linkId = lastSegment(request.path);
			JsonNode link = s.data.path("linkContents").get(linkId);
			if (link == null) {
				request.status = 404;
				return "no such link: " + linkId;
			}
			return page(link.path("title").asText(), link.path("paragraphs"), null);
		});

		s.route("GET", "item/source/*", request -> {
			String itemId = lastSegment(request.path);
			ObjectNode item = s.find("items", "id", itemId);
			if (item == null) {
				request.status = 404;
				return "no such item: " + itemId;
			}
			return page(item.path("metadata").asText(), s.data.path("contents").path(itemId).path("paragraphs"),
					item.path("websiteName").asText());
		});

		s.route("GET", "collection/page", request -> {
			for (JsonNode folder : s.data.path("collections")) {
				String screenName = folder.path("screenName").asText();
				if (folder.path("folderName").asText().equals(request.param("folderName"))
						&& (request.param("sn") == null || screenName.equals(request.param("sn")))) {
					ArrayNode titles = s.mapper.createArrayNode();
					for (JsonNode itemId : folder.path("itemIds")) {
						ObjectNode item = s.find("items", "id", itemId.asText());
						if (item != null) {
							titles.add(escape(item.path("metadata").asText()));
						}
					}
					return page(request.param("folderName"), titles, screenName);
				}
			}
			request.status = 404;
			return "no such folder: " + request.param("folderName");
		});

		s.route("GET", "subscription/page/*", request -> {
			ObjectNode category = s.find("siteCategories", "id", lastSegment(request.path));
			if (category == null) {
				request.status = 404;
				return "no such subscription: " + lastSegment(request.path);
			}
			List<JsonNode> items = new ArrayList<JsonNode>();
			for (JsonNode item : s.array("items")) {
				if (item.path("categoryId").asText().equals(category.path("id").asText())) {
					items.add(item);
				}
			}
			items.sort(Comparator.comparingLong(item -> item.path("minutesAgo").asLong()));
			ArrayNode titles = s.mapper.createArrayNode();
			for (JsonNode item : items) {
				titles.add(escape(item.path("metadata").asText()));
			}
			return page(category.path("name").asText(), titles, null);
		});

		s.route("POST", "record/view", request -> {
			ObjectNode item = s.find("items", "id", request.param("id"));
			if (item == null) {
				request.status = 404;
				return "no such item: " + request.param("id");
			}
			String itemId = item.path("id").asText();
			recordView(s, request, itemId);
			ObjectNode result = s.object();
			result.put("numViews", numViews(s, itemId));
			return result;
		});

		s.route("POST", "record/views", request -> {
			int recorded = 0;
			for (String id : ids(request.param("ids"))) {
				if (s.find("items", "id", id) != null) {
					recordView(s, request, id);
					recorded++;
				}
			}
			ObjectNode result = s.object();
			result.put("recorded", recorded);
			return result;
		});
	}

	/** One article as batch/item/contents/v4 gives it, seen by the request's session. */
	private static ObjectNode content(StubServer s, StubServer.Request request, ObjectNode item) {
		String itemId = item.path("id").asText();
		ObjectNode content = s.object();
		content.put("id", itemId);
		content.put("title", item.path("metadata").asText());
		content.put("websiteName", item.path("websiteName").asText());
		content.put("sourceUrl", s.url() + "app/mobile/item/source/" + itemId);
		content.put("displayTime", System.currentTimeMillis() - item.path("minutesAgo").asLong() * ONE_MINUTE);
		content.put("numUsersLikeIt", item.path("numUsersLikeIt").asInt());
		content.put("numUsersWithoutNameLikeIt", item.path("numUsersWithoutNameLikeIt").asInt());
		content.put("likedByLoginUser", StartRoutes.likedByLoginUser(s, request, itemId));
		int[] comments = StartRoutes.comments(s, item);
		content.put("numUsersCommentIt", comments[0]);
		content.put("numWeiboCommentIt", comments[1]);
		content.put("content", html(s, item));
		ArrayNode imageIds = content.putArray("imageIds");
		for (String imageId : imageIds(s, item)) {
			imageIds.add(imageId);
		}
		ArrayNode relatedItems = content.putArray("relatedItems");
		for (JsonNode related : relatedItems(s, item)) {
			ObjectNode relatedItem = relatedItems.addObject();
			relatedItem.put("id", related.path("id").asText());
			relatedItem.put("title", related.path("metadata").asText());
		}
		return content;
	}

	/**
	 * The article's HTML: its paragraphs inside the element id="article", each image as
	 * {@code <img style="height:Hpx;width:Wpx" class="qualeto-image" data-id="ID" src="...">}, which
	 * the app resizes and points at its placeholder before loading the image itself.
	 */
	private static String html(StubServer s, JsonNode item) {
		String itemId = item.path("id").asText();
		StringBuilder html = new StringBuilder("<div id=\"article\">\n");
		for (JsonNode paragraph : paragraphs(s, item)) {
			String text = paragraph.asText();
			String imageId = imageId(text);
			if (imageId != null) {
				JsonNode size = s.data.path("itemImages").path(imageId);
				html.append("<img style=\"height:").append(size.path("height").asInt(384)).append("px;width:")
						.append(size.path("width").asInt(640)).append("px\" class=\"qualeto-image\" data-id=\"")
						.append(imageId).append("\" src=\"").append(s.url()).append("app/mobile/image/").append(imageId)
						.append(".mb?i=").append(itemId).append("\">\n");
			} else {
				html.append("<p>").append(text).append("</p>\n");
			}
		}
		return html.append("</div>").toString();
	}

	/** The article's paragraphs; an article without a body gets its title as its only one. */
	private static JsonNode paragraphs(StubServer s, JsonNode item) {
		JsonNode paragraphs = s.data.path("contents").path(item.path("id").asText()).path("paragraphs");
		if (paragraphs.size() > 0) {
			return paragraphs;
		}
		ArrayNode titleOnly = s.mapper.createArrayNode();
		titleOnly.add(escape(item.path("metadata").asText()));
		return titleOnly;
	}

	/** The ids of the images in the article's body that the image route knows, in order. */
	private static List<String> imageIds(StubServer s, JsonNode item) {
		List<String> imageIds = new ArrayList<String>();
		for (JsonNode paragraph : paragraphs(s, item)) {
			String imageId = imageId(paragraph.asText());
			if (imageId != null && !imageIds.contains(imageId)) {
				imageIds.add(imageId);
			}
		}
		return imageIds;
	}

	private static String imageId(String paragraph) {
		return paragraph.startsWith(IMAGE_PARAGRAPH) && paragraph.endsWith("}")
				? paragraph.substring(IMAGE_PARAGRAPH.length(), paragraph.length() - 1) : null;
	}

	/** The newest other items of the same category. */
	private static List<JsonNode> relatedItems(StubServer s, JsonNode item) {
		List<JsonNode> related = new ArrayList<JsonNode>();
		for (JsonNode other : s.array("items")) {
			if (!other.path("id").asText().equals(item.path("id").asText())
					&& other.path("categoryId").asText().equals(item.path("categoryId").asText())) {
				related.add(other);
			}
		}
		related.sort(Comparator.comparingLong(other -> other.path("minutesAgo").asLong()));
		return related.subList(0, Math.min(RELATED_ITEMS, related.size()));
	}

	private static void recordView(StubServer s, StubServer.Request request, String itemId) {
		synchronized (s) {
			if (!(s.data.get("itemViews") instanceof ArrayNode)) {
				s.data.putArray("itemViews");
			}
			ObjectNode view = s.array("itemViews").addObject();
			view.put("itemId", itemId);
			if (request.session != null && request.session.userName != null) {
				view.put("userName", request.session.userName);
			} else {
				view.putNull("userName");
			}
			view.put("device", request.session == null ? null : request.session.device);
			view.put("time", System.currentTimeMillis());
		}
	}

	private static int numViews(StubServer s, String itemId) {
		int count = 0;
		for (JsonNode view : s.data.path("itemViews")) {
			if (itemId.equals(view.path("itemId").asText())) {
				count++;
			}
		}
		return count;
	}

	private static List<String> ids(String param) {
		List<String> ids = new ArrayList<String>();
		if (param != null) {
			for (String id : param.split(",")) {
				if (!id.trim().isEmpty()) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	/** A plain page with a title, an optional source line and the paragraphs (images left out). */
	private static byte[] page(String title, JsonNode paragraphs, String source) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(escape(title)).append("</title></head><body>\n<h2>").append(escape(title)).append("</h2>\n");
		if (source != null) {
			html.append("<p class=\"source\">").append(escape(source)).append("</p>\n");
		}
		for (JsonNode paragraph : paragraphs) {
			if (imageId(paragraph.asText()) == null) {
				html.append("<p>").append(paragraph.asText()).append("</p>\n");
			}
		}
		return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String lastSegment(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
