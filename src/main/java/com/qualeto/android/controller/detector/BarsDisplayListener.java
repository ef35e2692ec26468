package com.qualeto.android.controller.detector;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Shows or hides a screen's bars as the user scrolls: scrolling the content up hides them,
 * scrolling back down shows them, and they always show once the content reaches its end.
 */
public abstract class BarsDisplayListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Distance in pixels that one scroll has to move before the bars change.
     */
    private final int touchSlop;

    public BarsDisplayListener(Context context) {
        // In pixels, scaled for the screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A mostly horizontal move is left to the other detectors.
        if (Math.abs(distanceY) > Math.abs(distanceX)) {
            // Checked first, so at the end of the content the bars show whichever way the scroll
            // goes.
            if (isViewReachBoundary()) {
                showBars();
            } else if (distanceY > touchSlop / 4f) {
                hideBars();
            } else if (distanceY < -touchSlop / 4f) {
                showBars();
            }
        }
        // False leaves the scroll to the view.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling may carry the content to its end after the last scroll event.
        if (isViewReachBoundary()) {
            showBars();
        }
        return false;
    }

    /**
     * Whether the scrolled view shows its last part.
     */
    public abstract boolean isViewReachBoundary();

    public abstract void showBars();

    public abstract void hideBars();
}
