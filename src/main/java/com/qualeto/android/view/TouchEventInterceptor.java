package com.qualeto.android.view;

import android.view.MotionEvent;

/**
 * Tells a parent (e.g. the sliding menu) whether it may take over a touch event instead of the
 * view below it.
 */
public interface TouchEventInterceptor {
	/**
	 * Returns true to let the parent take over this event.
	 */
	boolean shouldIntercept(MotionEvent ev);
}
