/*
 * Stand-in for the old WeChat SDK (libammsdk, com.tencent.mm.sdk.openapi), which no registry
 * serves: not the real library. There is no WeChat here: the handle it makes keeps what it was
 * given (the registered app id and every request sent), so a run can read it from SENT_REQUESTS
 * and REGISTERED_APP_IDS. INSTALLED and SUPPORT_API tell what WeChat the handle reports.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WXAPIFactory {
	/** Every request passed to sendReq, oldest first. */
	public static final List<BaseReq> SENT_REQUESTS = new CopyOnWriteArrayList<BaseReq>();
	/** Every app id passed to registerApp, oldest first. */
	public static final List<String> REGISTERED_APP_IDS = new CopyOnWriteArrayList<String>();
	/** Whether WeChat counts as installed. */
	public static volatile boolean INSTALLED = true;
	/** Whether the installed WeChat supports the moments scene. */
	public static volatile boolean SUPPORT_API = true;

	private WXAPIFactory() {
	}

	/**
	 * Context, appId and checkSignature are ignored here; the real SDK uses them to reach and
	 * verify WeChat.
	 */
	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredAppId;

			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				REGISTERED_APP_IDS.add(id);
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return INSTALLED;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return INSTALLED && SUPPORT_API;
			}

			/**
			 * Refused, as by the real SDK, before registerApp or without WeChat.
			 */
			@Override
			public boolean sendReq(BaseReq req) {
				if (registeredAppId == null || !INSTALLED) {
					return false;
				}
				SENT_REQUESTS.add(req);
				return true;
			}
		};
	}

	/** Forgets what earlier runs sent and registered and reports WeChat installed again. */
	public static void reset() {
		SENT_REQUESTS.clear();
		REGISTERED_APP_IDS.clear();
		INSTALLED = true;
		SUPPORT_API = true;
	}
}
