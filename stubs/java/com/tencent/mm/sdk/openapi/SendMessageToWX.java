/*
 * Stand-in for the old WeChat SDK (libammsdk, com.tencent.mm.sdk.openapi), which no registry
 * serves: not the real library. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

/**
 * Sending a message to a WeChat chat or to the moments timeline.
 */
public final class SendMessageToWX {
	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		/** A chat with a friend, the default scene. */
		public static final int WXSceneSession = 0;
		/** The moments timeline. */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene = WXSceneSession;
	}
}
