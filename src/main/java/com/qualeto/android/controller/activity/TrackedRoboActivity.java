package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.SkinUtil;

import roboguice.activity.RoboActivity;

/**
 * Base of the app's plain (non-fragment) screens. It is a plain Activity, so any request code,
 * including a full R.id value, may be passed to startActivityForResult.
 */
public abstract class TrackedRoboActivity extends RoboActivity {
	@Inject
	protected PreferencesHelper prefHelper;

	/**
	 * The saved state when the activity is recreated, else the launching intent's extras; an
	 * empty bundle when there are neither, so callers never get null.
	 */
	protected Bundle getExtras(Bundle savedInstanceState) {
		// Saved state wins, so values kept for recreation override the launching intent.
		if (savedInstanceState != null) {
			return savedInstanceState;
		}
		// Covers both a missing intent and an intent without extras.
		Bundle extras = getIntent() == null ? null : getIntent().getExtras();
		return extras == null ? new Bundle() : extras;
	}

	/**
	 * Repaints the screen for the given theme. Screens with their own day and night resources
	 * override this; by default night mode dims the whole window.
	 */
	public void updateSkins(ThemeMode themeMode) {
		SkinUtil.coverTranslucentEffect(this, themeMode);
	}
}
