/*
 * Extends the shared Constants with app-level keys, a cache folder name and an image aspect ratio,
 * so callers can read both sets of values through this one class.
 */
package com.qualeto.android.util;

public class AppConstants extends Constants {
	public static final String EXTRA_GROUP_ID = "groupId";

	public static final String FILED_THREAD_INFOS = "threadInfos";
	public static final String FILED_PAGE_COUNT = "pageCount";
	public static final String FILED_PAGE_NUM = "pageNum";
	public static final String EXTRA_SKIP_COVER = "skipCover";
	public static final String EXTAR_THREAD_ID = "threadId";

	/**
	 * Folder name only; where it sits on disk is decided by whoever builds the cache path.
	 */
	public static final String DISCUSS_GROUP_CACHE_FOLDER = "discuss_group";

	public static final float DISCUSS_THREAD_IMAGE_ASPECT_RATIO = 1.75f;

	public static final String META_QUALETO_ID = "QUALETO_ID";
	public static final String META_QUALETO_AUTO_APP_ID = "QUALETO_AUTO_APP_ID";
	public static final String META_QUALETO_HIDE_SOURCE_SITE = "QUALETO_HIDE_SOURCE_SITE";
	public static final String META_QUALETO_HIDE_DISPLAY_TIME = "QUALETO_HIDE_DISPLAY_TIME";
}
