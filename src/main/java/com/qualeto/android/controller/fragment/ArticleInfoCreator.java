package com.qualeto.android.controller.fragment;

import com.qualeto.android.model.domain.ArticleInfo;

/**
 * A page listing articles; it makes the ArticleInfo of the row at a position, or null when the
 * position is no longer in its data.
 */
public interface ArticleInfoCreator {
	/**
	 * Callers must handle null, since the data may change after the row was shown.
	 */
	ArticleInfo createArticleInfo(int position);
}
