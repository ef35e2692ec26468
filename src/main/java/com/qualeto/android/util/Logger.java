package com.qualeto.android.util;

import android.util.Log;

/**
 * Writes to the Android log under the simple name of the class it was made for. An anonymous
 * class, whose simple name is empty, logs under its full name.
 */
public class Logger {
	private final String tag;

	public Logger(Class<?> clazz) {
		String name = clazz.getSimpleName();
		this.tag = name.length() == 0 ? clazz.getName() : name;
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}

	public void d(Throwable tr) {
		Log.d(tag, tr.getMessage(), tr);
	}

	public void i(String msg) {
		Log.i(tag, msg);
	}

	public void w(String msg) {
		Log.w(tag, msg);
	}

	public void w(Throwable tr) {
		Log.w(tag, tr);
	}

	public void w(String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}

	public void e(String msg) {
		Log.e(tag, msg);
	}

	public void e(Throwable tr) {
		Log.e(tag, tr.getMessage(), tr);
	}

	public void e(String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
