package com.qualeto.android.controller;

/**
 * Runs when the animation that removes an article item ends; the item's index is set before the
 * animation starts.
 */
public abstract class RemoveArticleItemAnimationEndCallback {
	/**
	 * The index onAnimationEnd acts on; it is 0 until setArticleItemIndex is called.
	 */
	protected int articleItemIndex;

	public void setArticleItemIndex(int articleItemIndex) {
		this.articleItemIndex = articleItemIndex;
	}

	public abstract void onAnimationEnd();
}
