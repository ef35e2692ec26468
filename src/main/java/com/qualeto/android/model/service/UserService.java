/*
 * Holds the signed-in session in one injected instance: the HTTP cookie, a per-user private cache
 * path, a JSON copy of the user info saved to a file, an in-memory login info and an invalid flag.
 * updateUserInfo applies a given info and then writes the file, while updateAuthentication reads
 * that file back and applies it. checkAuthentication, isLoggedIn and getLoginUserInfo all test the
 * invalid flag first. So after markUserInfoInvalid they report no session until updateUserInfo or
 * logoutAndClean clears the flag. getDeviceId is separate and keeps its id on external storage.
 */
package com.qualeto.android.model.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.res.TypedArray;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.PushType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

@Singleton
public class UserService {
	private static final Logger logger = new Logger(UserService.class);

	public static final String APP_USER_INFO_FILENAME = "app_user_info";
	/**
	 * Kept on external storage, apart from the user info file that logoutAndClean deletes.
	 */
	static final String DEVICE_ID_FILENAME = "libs/com.qualeto.android.deviceId.db";

	private Application application;
	private HttpHelper httpHelper;
	private FileHelper fileHelper;
	private PreferencesHelper prefHelper;
	private NetworkHelper networkHelper;
	private JacksonMapper jacksonMapper;
	private NotificationManager notificationManager;

	/**
	 * Set only from an info that carries a MobileUser; isLoggedIn tests its presence.
	 */
	private LoginUserInfo cachedLoginUserInfo;
	/**
	 * While true, the session getters report no session even though cookie and cache path stay
	 * set.
	 */
	private boolean userInfoInvalid;

	@Inject
	public UserService(Application application, HttpHelper httpHelper,
			FileHelper fileHelper, PreferencesHelper prefHelper,
			NetworkHelper networkHelper, JacksonMapper jacksonMapper,
			NotificationManager notificationManager) {
		this.application = application;
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.prefHelper = prefHelper;
		this.networkHelper = networkHelper;
		this.jacksonMapper = jacksonMapper;
		this.notificationManager = notificationManager;
	}

	public void logoutAndClean() {
		cachedLoginUserInfo = null;
		userInfoInvalid = false;

		httpHelper.setCookie(null);
		fileHelper.setPrivateCachePath(null);
		fileHelper.delete(APP_USER_INFO_FILENAME, false);
		notificationManager.cancel(PushType.NEWS.notificationId());
		notificationManager.cancel(PushType.NOTIFICATION.notificationId());

		//NOTE: not delete preferences that should not be deleted
		TypedArray attr = application.getResources().obtainTypedArray(R.array.extra_undeletable_preference_keys);
		int length = attr.length();
		List<String> unDeletableKeys = new ArrayList<String>(length);
		for (int i = 0; i < length; i++) {
			// Each key is the item's resource id as decimal text, or "0" when the item is not a
			// resource reference.
			unDeletableKeys.add(String.valueOf(attr.getResourceId(i, 0)));
		}
		// A TypedArray must be recycled after use; the ids are already copied into the list.
		attr.recycle();
		prefHelper.remove(unDeletableKeys);
	}

	public void markUserInfoInvalid() {
		userInfoInvalid = true;
	}

	public boolean isUserInfoInvalid() {
		return userInfoInvalid;
	}

	/**
	 * Applies before saving: the cookie first, then the cache path, which is the user name when a
	 * MobileUser is present and the identifier otherwise. A plain AppUserInfo leaves any earlier
	 * cached login info in place. If the write throws, the in-memory changes have already been
	 * made.
	 */
	public void updateUserInfo(AppUserInfo userInfo) throws IOException {
		userInfoInvalid = false;

		httpHelper.setCookie(userInfo.getCookie());
		if (userInfo instanceof LoginUserInfo
				&& ((LoginUserInfo) userInfo).getUser() != null) {
			LoginUserInfo loginUserInfo = (LoginUserInfo) userInfo;
			fileHelper
					.setPrivateCachePath(loginUserInfo.getUser().getName());
			cachedLoginUserInfo = loginUserInfo;
		}else {
			fileHelper.setPrivateCachePath(userInfo.getIdentifier());
		}

		fileHelper.write(jacksonMapper.toJson(userInfo), APP_USER_INFO_FILENAME,
				false);
	}

	/**
	 * Check authentication, and try updating cookie from the saved file if cookie not exist.
	 *
	 * @return true when user info not marked as invalid, and cookie exists, or
	 * 		successfully got saved cookie; otherwise return false.
	 */
	public boolean checkAuthentication() {
		// Short-circuits, so an in-memory cookie skips the file read; e.g. with the flag false and
		// the cookie null, the result is whatever updateAuthentication returns.
		return !isUserInfoInvalid() && (
				httpHelper.getCookie() != null || updateAuthentication());
	}

	/**
	 * Try update authentication information from file: user name, cookie.
	 *
	 * @return true if success to applied cookie, otherwise false.
	 */
	public boolean updateAuthentication() {
		// Applies the saved file the way updateUserInfo applies an object, but does not rewrite
		// the file or clear the invalid flag; a saved info without a user still restores the
		// cookie.
		LoginUserInfo userInfo;
		try {
			userInfo = fileHelper.read(APP_USER_INFO_FILENAME,
					LoginUserInfo.class);
		} catch (JacksonMapper.JacksonException e) {
			// in case of app_user_info broken
			logger.w("app_user_info file is broken.");
			return false;
		}

		if (userInfo.getCookie() != null) {
			httpHelper.setCookie(userInfo.getCookie());
			MobileUser user = userInfo.getUser();
			if (user != null) {
				fileHelper.setPrivateCachePath(user.getName());
				cachedLoginUserInfo = userInfo;
			} else {
				fileHelper.setPrivateCachePath(userInfo.getIdentifier());
			}
			return true;
		}
		return false;
	}

	/**
	 * Needs a cached login info that is not marked invalid; it edits that same object in place and
	 * then saves it through updateUserInfo.
	 */
	public void updateUser(MobileUser user) throws IOException {
		LoginUserInfo info = getLoginUserInfo();
		info.setUser(user);
		updateUserInfo(info);
	}

	public boolean isLoggedIn() {
		return !isUserInfoInvalid() && cachedLoginUserInfo != null;
	}

	public LoginUserInfo getLoginUserInfo() {
		return isUserInfoInvalid() ? null : cachedLoginUserInfo;
	}

	/**
	 * Reads the same file as the base type; a saved info without a cookie yields null, and a parse
	 * failure is rethrown unchecked rather than returning false as updateAuthentication does.
	 */
	public AppUserInfo getAppUserInfo() {
		AppUserInfo userInfo;
		try {
			userInfo = fileHelper.read(APP_USER_INFO_FILENAME,
					AppUserInfo.class);
			if (userInfo.getCookie() == null) {
				userInfo = null;
			}
		} catch (JacksonMapper.JacksonException e) {
			logger.d(e);
			throw new RuntimeException(e);
		}
		return userInfo;
	}

	/**
	 * Prefers the stored id; if it is rejected, tries the MD5 hex of the MAC address, then a
	 * random UUID. The file is written only when the stored value was rejected.
	 */
	public String getDeviceId() {
		String deviceId = null;

		try {
			deviceId = fileHelper.readFromExternalStorage(DEVICE_ID_FILENAME);
		} catch (IOException e) {
		}

		if (!Utils.isValidDeviceId(deviceId)) {
			String mac = networkHelper.getMacAddress();
			
			if (StringUtils.isNotBlank(mac)) {
				deviceId = Utils.getMD5Hex(mac);
			}
			
			if (!Utils.isValidDeviceId(deviceId)) {
				deviceId = UUID.randomUUID().toString();
				if (!fileHelper.isExtStorageAvailable()) {
					// A UUID made while external storage is unavailable gets a leading '#'.
					deviceId = "#" + deviceId;
				}
			}

			try {
				fileHelper.writeToExternalStorage(deviceId, DEVICE_ID_FILENAME);
			} catch (IOException e) {
				// A failed save is only logged; the id is still returned, and a later call builds
				// one again.
				logger.e("Fail to save deviceId: " + deviceId, e);
			}
		}
		return deviceId;
	}

	public static class AppUserInfo {
		private String cookie;
		// File key, 国内用户唯一标识：用户名, 海外用户唯一标识：deviceId
		private String identifier;

		AppUserInfo() {
		}

		public AppUserInfo(String cookie, String identifier) {
			this.cookie = cookie;
			this.identifier = identifier;
		}

		String getCookie() {
			return cookie;
		}

		public void setCookie(String cookie) {
			this.cookie = cookie;
		}

		public String getIdentifier() {
			return identifier;
		}
	}
	
	public static final class LoginUserInfo extends AppUserInfo {
		private MobileUser user;
		private String email;
		LoginUserInfo() {
		}

		public LoginUserInfo(MobileUser user, String email, String cookie, String identifier) {
			super(cookie, identifier);
			this.user = user;
			this.email = email;
		}

		public MobileUser getUser() {
			return user;
		}

		public void setUser(MobileUser user) {
			this.user = user;
		}

		public String getEmail() {
			return email;
		}

		/**
		 * Foreign means no email was given; user, cookie and identifier play no part.
		 */
		public boolean isForeignUser() {
			return email == null;
		}
	}
}
