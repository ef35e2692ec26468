package com.qualeto.android.model.domain;

/**
 * How a like synced to Weibo is written. The format is the server's name for the style, and the
 * labels come from an array resource indexed by ordinal.
 */
public enum WeiboSyncStyle {
	/**
	 * Declaration order must follow the label array, because labels are looked up by ordinal.
	 */
	SIMPLE("simple"),
	DETAILED("detailed");

	private String format;

	WeiboSyncStyle(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * An unknown or null format gives the first style, SIMPLE.
	 */
	public static WeiboSyncStyle toStyle(String format) {
		for (WeiboSyncStyle style : values()) {
			// Calling equals on the constant's format keeps a null argument from throwing, so null
			// falls through to SIMPLE.
			if (style.format.equals(format)) {
				return style;
			}
		}
		return SIMPLE;
	}
}
