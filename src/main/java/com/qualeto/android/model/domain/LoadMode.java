package com.qualeto.android.model.domain;

/**
 * How a list load treats the entries already shown.
 */
public enum LoadMode {
	/**
	 * Replaces the whole list, as on a first load.
	 */
	RELOAD,
	/**
	 * Puts the entries newer than the current head in front.
	 */
	REFRESH,
	/**
	 * Appends the next page after the current tail.
	 */
	LOADMORE
}
