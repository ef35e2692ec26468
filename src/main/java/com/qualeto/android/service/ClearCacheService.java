package com.qualeto.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Clears the caches after the app was upgraded, since an older version's files may not fit the
 * new one: everything in the storage directory (the JSON caches, offline articles and the users'
 * private folders) except the entries of R.array.extra_undeletable_filenames, and the image
 * cache, whose folder stays.
 */
public class ClearCacheService extends IntentService {
	private static final Logger logger = new Logger(ClearCacheService.class);

	public ClearCacheService() {
		super("ClearCacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File storageDirectory = FileHelper.getStorageDirectory(getApplicationContext());
		File imageCacheFolder = FileHelper.getImageCacheFolder(getApplicationContext());
		// The image folder is emptied but kept: the image loader was given it at start and writes
		// into it without creating it again.
		if (!imageCacheFolder.equals(storageDirectory)) {
			clean(imageCacheFolder, "", Collections.<String> emptyList());
		}
		List<String> keptPaths = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.extra_undeletable_filenames)));
		keptPaths.add(storageDirectory.toURI().relativize(imageCacheFolder.toURI()).getPath().replaceFirst("/$", ""));
		clean(storageDirectory, "", keptPaths);
		logger.i("Cleared the cache after an upgrade.");
	}

	/**
	 * Deletes the folder's content except the kept paths (relative to the storage directory, e.g.
	 * "libs/x.db"), going into a folder only when a kept path lies inside it.
	 */
	private void clean(File folder, String relativePath, List<String> keptPaths) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String path = relativePath + file.getName();
			if (keptPaths.contains(path)) {
				continue;
			}
			if (file.isDirectory() && containsKeptPath(path + "/", keptPaths)) {
				clean(file, path + "/", keptPaths);
			} else {
				FileUtils.deleteQuietly(file);
			}
		}
	}

	private boolean containsKeptPath(String folderPath, List<String> keptPaths) {
		for (String keptPath : keptPaths) {
			if (keptPath.startsWith(folderPath)) {
				return true;
			}
		}
		return false;
	}
}
