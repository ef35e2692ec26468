package com.qualeto.android.model.helper.sso;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The OAuth 2 access token that the Weibo client hands back after SSO: the token, when it expires
 * and the refresh token.
 */
public class Oauth2AccessToken {
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String KEY_UID = "uid";

	/**
	 * The defaults are empty strings, so the getters never return null, even for keys missing from
	 * the bundle.
	 */
	private String token = "";
	private String refreshToken = "";
	private String uid = "";
	/** Milliseconds since the epoch; 0 when unknown. */
	private long expiresTime = 0;

	/**
	 * Reads the token from the result extras. Returns null for a null bundle; expires_in is in
	 * seconds from now, given as a string or a number.
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		// bundle.get takes a value of any type, so a non-string token is kept as its string form.
		accessToken.token = valueOf(bundle.get(KEY_ACCESS_TOKEN));
		accessToken.refreshToken = valueOf(bundle.get(KEY_REFRESH_TOKEN));
		accessToken.uid = valueOf(bundle.get(KEY_UID));
		String expiresIn = valueOf(bundle.get(KEY_EXPIRES_IN));
		if (!TextUtils.isEmpty(expiresIn)) {
			try {
				long seconds = Long.parseLong(expiresIn);
				// "3600" gives now plus 3,600,000 ms; "0" keeps 0, which isSessionValid treats as
				// invalid.
				accessToken.expiresTime = seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000;
			} catch (NumberFormatException e) {
				// A lifetime that is not a number leaves the token invalid.
				accessToken.expiresTime = 0;
			}
		}
		return accessToken;
	}

	private static String valueOf(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * True when there is a token that has not yet expired.
	 */
	public boolean isSessionValid() {
		// An expiresTime of 0 means unknown and counts as invalid, not as never expiring.
		return !TextUtils.isEmpty(token) && expiresTime != 0 && System.currentTimeMillis() < expiresTime;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getUid() {
		return uid;
	}
}
