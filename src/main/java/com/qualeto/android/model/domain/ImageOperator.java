package com.qualeto.android.model.domain;

/**
 * Image variants served by the image API. The opcode is the URL suffix after the image id, for
 * example "<id>.mb" for MOBILE_BIG.
 */
public enum ImageOperator {
	MOBILE_BIG("mb"),
	THUMBNAIL_ITEM("ti"),
	/**
	 * Scaled down to at most the width given after the opcode.
	 */
	THUMBNAIL_MAX_WIDTH("tmw"),
	/**
	 * Cropped to the width and height given after the opcode.
	 */
	THUMBNAIL_CROP("tc");

	/**
	 * The opcode goes straight into image URLs, so changing it changes the variant the server
	 * returns.
	 */
	private String opcode;

	ImageOperator(String opcode) {
		this.opcode = opcode;
	}

	public String getOpcode() {
		return opcode;
	}
}
