package com.qualeto.android.controller;

import com.qualeto.android.model.domain.ThemeMode;

/**
 * A view or screen that repaints itself for the day or night theme.
 */
public interface ThemeChanger {
	/**
	 * Called with the mode to repaint for, day or night.
	 */
	void updateSkins(ThemeMode themeMode);
}
