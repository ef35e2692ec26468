package com.qualeto.android.model.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the meta-data entries of the application element in the manifest.
 */
public class ApplicationInfoService {
	private Context context;
	private Bundle metaData;

	/**
	 * Keeps the context as given; the meta-data is read on the first getMetaData call.
	 */
	public ApplicationInfoService(Context context) {
		this.context = context;
	}

	/**
	 * Never null: an app without meta-data gives an empty Bundle. It is read once and then the
	 * same Bundle is returned.
	 */
	public synchronized Bundle getMetaData() {
		// Synchronized, so concurrent first calls read the package once and all get the same
		// Bundle.
		if (metaData == null) {
			Bundle bundle = null;
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				bundle = info.metaData;
			} catch (PackageManager.NameNotFoundException e) {
				// The app always looks up its own package, so this leaves the Bundle empty.
			}
			// metaData is null when the manifest declares none, so an empty Bundle takes its
			// place.
			metaData = bundle != null ? bundle : new Bundle();
		}
		return metaData;
	}
}
