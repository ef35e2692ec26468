package com.qualeto.android.SITE.app_ewvREMV;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
