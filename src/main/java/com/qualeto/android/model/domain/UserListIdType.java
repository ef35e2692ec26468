package com.qualeto.android.model.domain;

/**
 * What the id of a user list names: the article or the comment whose likers are listed.
 */
public enum UserListIdType {
	/**
	 * The id is an article's item id.
	 */
	ITEM_ID,
	/**
	 * The id is a comment's id.
	 */
	COMMENT_ID
}
