/*
 * Day or night theme; isDayMode is true only for DAY.
 */
package com.qualeto.android.model.domain;

public enum ThemeMode {

    DAY,

    NIGHT;

    public boolean isDayMode() {
        return this == DAY;
    }
}
