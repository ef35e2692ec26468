package com.qualeto.android.model.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;
import com.qualeto.model.service.JacksonMapper.JacksonException;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Keeps values as JSON strings in the multi-process preferences. An int key is a resource id
 * stored as its decimal string, so get(type, 5, x) reads the key "5".
 */
@Singleton
public class PreferencesHelper {
	private static final Logger logger = new Logger(PreferencesHelper.class);

	private Context context;
	private JacksonMapper jacksonMapper;

	/**
	 * Keeps the application context, so a singleton never holds on to an activity.
	 */
	@Inject
	public PreferencesHelper(Context context, JacksonMapper jacksonMapper) {
		Context applicationContext = context.getApplicationContext();
		this.context = applicationContext != null ? applicationContext : context;
		this.jacksonMapper = jacksonMapper;
	}

	/**
	 * The default preferences file of the package, opened so that writes by another process are
	 * seen on each call.
	 */
	@SuppressWarnings("deprecation")
	public static SharedPreferences getMultiProcessPreferences(Context context) {
		// The name matches the file of the package's default preferences, so these are the same
		// values the default preferences hold.
		return context.getSharedPreferences(context.getPackageName() + "_preferences",
				Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Gives the default when the key is missing, holds JSON null, or cannot be read as the type.
	 */
	public <T> T get(Class<T> type, int id, T defaultValue) {
		// Keys on the id number, not the resource's text, so a rebuild that renumbers the resource
		// leaves the old value unreachable.
		return get(type, String.valueOf(id), defaultValue);
	}

	/**
	 * Same fallbacks as the int form.
	 */
	public <T> T get(Class<T> type, String key, T defaultValue) {
		String json = getJson(key);
		if (json == null) {
			return defaultValue;
		}
		try {
			T value = jacksonMapper.fromJson(json, type);
			// Stored JSON "null" parses to null, which also gives the default.
			return value == null ? defaultValue : value;
		} catch (JacksonException e) {
			// A bad stored value is logged and skipped rather than thrown, so a changed format
			// never breaks a reader.
			logger.w("Fall back to the default value of preference " + key, e);
			return defaultValue;
		}
	}

	/**
	 * Same fallbacks as the Class forms.
	 */
	public <T> T get(TypeReference<T> type, String key, T defaultValue) {
		String json = getJson(key);
		if (json == null) {
			return defaultValue;
		}
		try {
			T value = jacksonMapper.fromJson(json, type);
			return value == null ? defaultValue : value;
		} catch (JacksonException e) {
			logger.w("Fall back to the default value of preference " + key, e);
			return defaultValue;
		}
	}

	private String getJson(String key) {
		try {
			return getMultiProcessPreferences(context).getString(key, null);
		} catch (ClassCastException e) {
			// Another writer stored a non-string value under this key.
			return null;
		}
	}

	public void save(Object value, int id) {
		save(value, String.valueOf(id));
	}

	public void save(Object value, String key) {
		String json;
		try {
			json = jacksonMapper.toJson(value);
		} catch (JacksonException e) {
			// Unlike reads, a failed write throws, and the stored value stays unchanged.
			throw new IllegalArgumentException("Can not save preference " + key, e);
		}
		// commit writes synchronously, so the value is on disk before this returns and other
		// processes can read it.
		getMultiProcessPreferences(context).edit().putString(key, json).commit();
	}

	/**
	 * Removes every preference except the given keys, which are kept as they are.
	 */
	public void remove(List<String> keptKeys) {
		SharedPreferences preferences = getMultiProcessPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// The keys come from the getAll snapshot, and every removal goes through one editor, so
		// all take effect together at commit.
		for (String key : preferences.getAll().keySet()) {
			// keptKeys must not be null; an empty list removes everything.
			if (!keptKeys.contains(key)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}
}
