package com.qualeto.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.inject.Inject;

/**
 * Shows toasts from any thread. A call made off the main thread is posted to the main looper, and
 * one made on it shows the toast at once.
 */
public class ContextToast {
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	private final Context context;

	@Inject
	public ContextToast(Context context) {
		this.context = context;
	}

	public void show(int resId, int duration) {
		show(context, resId, duration);
	}

	public void show(CharSequence text, int duration) {
		show(context, text, duration);
	}

	public static void show(final Context context, final int resId, final int duration) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, duration).show();
			}
		});
	}

	public static void show(final Context context, final CharSequence text, final int duration) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	private static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			MAIN_HANDLER.post(runnable);
		}
	}
}
