package com.qualeto.android.model.helper.sso;

import java.util.Map;

/**
 * Receives the one outcome of a Sina SSO authorization started by SinaSSOHelper.
 */
public interface SinaSSOAuthCallback {
	/**
	 * The Weibo client returned a valid token; the params hold accessToken, expire and
	 * refreshToken, ready to be posted to the server.
	 */
	void onSuccess(Map<String, Object> ssoParams);

	/**
	 * Called for failures other than a cancel, with a message describing the cause.
	 */
	void onError(String message);

	/**
	 * The user cancelled, or SSO could not run on this device.
	 */
	void onCancel();
}
