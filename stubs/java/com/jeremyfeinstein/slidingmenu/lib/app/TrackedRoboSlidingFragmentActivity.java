/*
 * The app's own base class for a RoboGuice fragment activity with a SlidingMenu, kept in the
 * SlidingMenu library's app package as the app did (the library itself is stood in for by
 * ../SlidingMenu.java). It plays the part of the library's SlidingFragmentActivity: the content
 * view and the behind (menu) view both live in one SlidingMenu that fills the window.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Constants;

import roboguice.activity.RoboFragmentActivity;

public abstract class TrackedRoboSlidingFragmentActivity extends RoboFragmentActivity {
	@Inject
	protected PreferencesHelper prefHelper;

	private SlidingMenu slidingMenu;
	private boolean menuAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The night theme, when the activity has one, must be set before any view is inflated.
		int nightTheme = getNightTheme();
		if (nightTheme != 0 && prefHelper.get(ThemeMode.class, Constants.CURRENT_SKIN, ThemeMode.DAY) == ThemeMode.NIGHT) {
			setTheme(nightTheme);
		}
	}

	/**
	 * The theme used in night mode; 0 keeps the day theme.
	 */
	protected int getNightTheme() {
		return 0;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getSlidingMenu().setContent(view);
		attachSlidingMenu();
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
		attachSlidingMenu();
	}

	/**
	 * The SlidingMenu becomes the window's content on the first call, so the menu's containers can
	 * be found by id as soon as they are set.
	 */
	private void attachSlidingMenu() {
		if (!menuAttached) {
			menuAttached = true;
			super.setContentView(getSlidingMenu(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Made on first use, so a content view set while the activity is still being created (e.g.
	 * through @ContentView) finds it.
	 */
	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}

	public void showMenu() {
		getSlidingMenu().showMenu();
	}

	public void showSecondaryMenu() {
		getSlidingMenu().showSecondaryMenu();
	}
}
