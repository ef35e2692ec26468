package com.qualeto.android.model.domain;

import com.qualeto.android.view.ArticlePage;

import java.util.Set;

/**
 * An article page whose images are being downloaded, with the ids of the images still pending.
 */
public class ProcessArticle {
	private ArticlePage page;
	private Set<String> imageIds;

	/**
	 * Keeps the caller's set, not a copy, so changes made through getImageIds are this download's
	 * pending state.
	 */
	public ProcessArticle(ArticlePage page, Set<String> imageIds) {
		this.page = page;
		this.imageIds = imageIds;
	}

	public ArticlePage getPage() {
		return page;
	}

	/**
	 * Returns the set itself, so callers add and remove pending ids through it.
	 */
	public Set<String> getImageIds() {
		return imageIds;
	}
}
