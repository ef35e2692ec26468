package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

/**
 * A screen only a logged-in user may see. Without a login it opens the login screen and finishes,
 * and onAccessibleCreate is never run.
 */
public abstract class LoginAccessActivity extends TrackedRoboActivity {
	@Inject
	protected UserService userService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base screen is set up before userService is read.
		super.onCreate(savedInstanceState);
		// When this blocks, no subclass setup runs, so the subclass's fields stay null.
		if (!Utils.shouldBlock(this, userService.isLoggedIn())) {
			onAccessibleCreate(savedInstanceState);
		}
	}

	/**
	 * Takes the place of onCreate for a logged-in user.
	 */
	protected abstract void onAccessibleCreate(Bundle savedInstanceState);
}
