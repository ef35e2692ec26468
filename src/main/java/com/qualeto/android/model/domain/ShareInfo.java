package com.qualeto.android.model.domain;

/**
 * The text and image the server suggests for sharing an article.
 */
public class ShareInfo {
	private String content;
	private String shareImage;

	/**
	 * Both values are kept as given; nothing here checks for null or empty text.
	 */
	public ShareInfo(String content, String shareImage) {
		this.content = content;
		this.shareImage = shareImage;
	}

	public String getContent() {
		return content;
	}

	public String getShareImage() {
		return shareImage;
	}
}
