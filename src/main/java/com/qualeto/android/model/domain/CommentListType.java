package com.qualeto.android.model.domain;

/**
 * The comment list pages of an article, in page order: Weibo comments first, then comments made
 * on this site. The URL is a path relative to the mobile API root, to which the item id is
 * appended.
 */
public enum CommentListType {
	WEIBO("微博评论", "comment/weibo/list/"),
	/**
	 * The item id is appended to the path, so item "42" gives "comment/list/42".
	 */
	QUALETO("站内评论", "comment/list/");

	private String title;
	private String url;

	CommentListType(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
