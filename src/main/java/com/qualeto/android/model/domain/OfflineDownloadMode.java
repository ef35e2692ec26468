package com.qualeto.android.model.domain;

/**
 * What an offline download fetches: articles with their images, or the articles alone.
 */
public enum OfflineDownloadMode {
	/**
	 * Fetches the articles together with their images.
	 */
	DOWNLOAD_ALL,
	/**
	 * Fetches article text and skips the images.
	 */
	DOWNLOAD_TEXT_ONLY
}
