/*
 * Stand-in for the old WeChat SDK (libammsdk, com.tencent.mm.sdk.openapi), which no registry
 * serves: not the real library. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

/**
 * A link to a web page, shared as a card.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
