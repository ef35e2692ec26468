/*
 * Holds shared string keys, notification types, sizes, ratios, timings and a Jackson type
 * reference as static final values; it has no methods or state, and AppConstants extends it to add
 * app-level values.
 */
package com.qualeto.android.util;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class Constants {
	public static final String EXTRA_COMMENT_ID = "commentId";
	public static final String EXTRA_SCREEN_NAME = "screenName";
	public static final String EXTRA_NOTIFICATION_TYPE = "notificationType";
	public static final String EXTRA_COMMENT = "comment";
	public static final String EXTRA_NUM_WEIBO_COMMENT_IT = "numWeiboCommentIt";
	public static final String EXTRA_NUM_USERS_COMMENT_IT = "numUsersCommentIt";
	public static final String EXTRA_SUBSCRIPTION_INFO = "mobileSubscriptionInfo";

	public static final String NOTIFICATION_FOLLOWED = "FOLLOWED";

	public static final String NOTIFICATION_NOTIFICATION = "";

	public static final String UTF8 = "UTF-8";

	public static final String URL_BATCH_LOAD_ARTICLE_CONTENT = "batch/item/contents/v4";
	public static final String ARTICLE_CONTENT_ELEMENT_ID = "article";
	public static final float ARTICLE_MIN_TEXT_SIZE_IN_SP = 15.0f;

	/**
	 * The empty anonymous subclass lets Jackson keep the full generic type List<String> at
	 * runtime, which a plain List.class cannot carry, so JSON arrays are read as lists of strings.
	 */
	public static final TypeReference<List<String>> TYPE_REF_LIST_STRING = new TypeReference<List<String>>() {
	};

	public static final int POPUP_WINDOW_DELAY_DISMISS_IN_MS = 50;

	public static final float READER_ITEM_IMAGE_HEIGHT_RATIO = 1.5f;

	/**
	 * Spacing strings are kept as constants so callers share one value rather than repeating
	 * literals.
	 */
	public static final String ONE_SPACES = " ";
	public static final String TWO_SPACES = "  ";

	public static final int DOUBLE_CLICK_INTERVAL = 2000;

	public static final int CONTENT_MAX_LENGTH = 300;

	public static final double DIALOG_WIDTH_RATIO = 0.97;

	public static final String CURRENT_SKIN = "current_skin";

	/**
	 * Stored as a string, so holders of this value need no compile-time reference to that service
	 * class.
	 */
	public static final String OFFLINE_DOWNLOAD_SERVICE_CLASS_NAME = "com.qualeto.android.service.OfflineDownloadService";

	public static final String META_UMENG_CHANNEL = "UMENG_CHANNEL";
	public static final String META_QUALETO_CODE_VERSION = "QUALETO_CODE_VERSION";
	public static final String WEIXIN_APP_ID = "WEIXIN_APP_ID";
	
	public static final int XLISTVIEW_ARROW_ROTATE_ANIM_DURATION = 180;
}
