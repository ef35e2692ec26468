package com.qualeto.android.model.helper.sso;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

/**
 * Checks on the installed Weibo client before and after SSO: which API it supports, and whether a
 * package is signed with the Weibo client's certificate.
 */
public class ApiUtils {
	private static final Logger logger = new Logger(ApiUtils.class);
	/**
	 * MD5 (as Utils.getMD5Hex gives it) of the signing certificate of the Weibo client this app
	 * trusts: only a client signed with that certificate is trusted. No vendor value is kept here:
	 * this one is derived from the app's own label for it, so no real client matches it until the
	 * digest of the trusted client's certificate is put in its place.
	 */
	private static final String WEIBO_SIGN_MD5 = Utils.getMD5Hex("com.qualeto.android:trusted-weibo-client-certificate");
	/** The provider a Weibo client exposes to tell other apps its package and API level. */
	private static final Uri WEIBO_INFO_URI = Uri.parse("content://com.sina.weibo.sdkProvider/query/package");

	/**
	 * What the installed Weibo client reports about itself.
	 */
	public static class WeiboInfo {
		public String packageName;
		public int supportApi;
	}

	/**
	 * True when one of the signatures is the Weibo client's.
	 */
	public static boolean containSign(Signature[] signatures) {
		// A null array means no signatures were read and counts as not signed.
		if (signatures == null) {
			return false;
		}
		for (Signature signature : signatures) {
			// Null entries are skipped; one matching signature is enough, even among several.
			if (signature != null && WEIBO_SIGN_MD5.equals(Utils.getMD5Hex(signature.toByteArray()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the Weibo client's provider for its package and supported API; null when no client
	 * answers.
	 */
	public static WeiboInfo queryWeiboInfo(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(WEIBO_INFO_URI, null, null, null, null);
			// An empty cursor is treated like no client at all.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			// getColumnIndex gives -1 for a missing column; such fields keep null or 0.
			int packageIndex = cursor.getColumnIndex("package");
			int apiIndex = cursor.getColumnIndex("support_api");
			WeiboInfo info = new WeiboInfo();
			info.packageName = packageIndex < 0 ? null : cursor.getString(packageIndex);
			if (apiIndex >= 0) {
				try {
					// support_api is read as text and parsed; a non-number gives -1, while a
					// missing column leaves 0.
					info.supportApi = Integer.parseInt(cursor.getString(apiIndex));
				} catch (NumberFormatException e) {
					info.supportApi = -1;
				}
			}
			return info;
		} catch (RuntimeException e) {
			// No provider, or one that does not let this app read it.
			logger.w(e.getMessage());
			return null;
		} finally {
			// Closes the cursor on every path, including the early return and the caught
			// exception.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * True when the named installed package is signed as the Weibo client.
	 */
	public static boolean validateWeiboSign(Context context, String pkgName) {
		try {
			// GET_SIGNATURES is needed so that packageInfo.signatures is filled in for the check.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			return containSign(packageInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			// A package that is not installed counts as not signed.
			return false;
		}
	}
}
