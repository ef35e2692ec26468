/*
 * Stand-in for the old WeChat SDK (libammsdk, com.tencent.mm.sdk.openapi), which no registry
 * serves: not the real library. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

/**
 * The app's handle on WeChat, made by WXAPIFactory.createWXAPI.
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/**
	 * Whether the installed WeChat is recent enough for the moments (timeline) scene.
	 */
	boolean isWXAppSupportAPI();

	boolean sendReq(BaseReq req);
}
