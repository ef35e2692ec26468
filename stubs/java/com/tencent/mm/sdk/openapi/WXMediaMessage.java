/*
 * Stand-in for the old WeChat SDK (libammsdk, com.tencent.mm.sdk.openapi), which no registry
 * serves: not the real library. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * A message with a title, a description, an optional thumbnail and the shared object.
 */
public class WXMediaMessage {
	public String title;
	public String description;
	/** The thumbnail as JPEG bytes, as setThumbImage stores it; null without one. */
	public byte[] thumbData;
	public IMediaObject mediaObject;

	/**
	 * Keeps the bitmap as JPEG bytes, as the real SDK does.
	 */
	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}

	/**
	 * What a message carries; WXWebpageObject is the one the app sends.
	 */
	public interface IMediaObject {
	}
}
