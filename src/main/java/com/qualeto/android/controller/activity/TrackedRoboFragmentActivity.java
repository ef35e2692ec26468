package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.ImageLoader;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the app's screens that host support fragments.
 */
public abstract class TrackedRoboFragmentActivity extends RoboFragmentActivity {
	/**
	 * Subclasses read the current theme mode through this loader.
	 */
	@Inject
	protected ImageLoader imageLoader;
}
