package com.qualeto.android.controller.detector;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns a quick horizontal fling into a switch between screens. A fling counts only when it is
 * clearly horizontal, long enough and fast enough; subclasses override the directions they use.
 */
public abstract class ActivitySwitchListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Minimum horizontal travel of a fling in dp.
     */
    private static final int MIN_DISTANCE_DP = 100;

    private final float minDistance;
    private final int minVelocity;

    public ActivitySwitchListener(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // dp to pixels, so the travel feels the same on every screen: 100 dp at density 2.0 is 200
        // px.
        minDistance = MIN_DISTANCE_DP * displayMetrics.density;
        // Twice the platform's minimum fling speed, so a slow drag does not switch screens.
        minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 2;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = false;
        // Without both events the travel cannot be measured, so the fling is left unhandled.
        if (e1 != null && e2 != null) {
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // The horizontal travel must be at least twice the vertical one, so scrolling a page
            // never switches screens.
            if (Math.abs(dx) >= minDistance && Math.abs(dx) > 2 * Math.abs(dy)
                    && Math.abs(velocityX) >= minVelocity) {
                // A negative dx means the finger moved left. The subclass result is returned, so a
                // direction it does not use leaves the fling unhandled.
                handled = dx < 0 ? onFlingLeft() : onFlingRight();
            }
        }
        return handled;
    }

    /**
     * A fling from right to left.
     */
    protected boolean onFlingLeft() {
        // False leaves the fling unhandled.
        return false;
    }

    /**
     * A fling from left to right.
     */
    protected boolean onFlingRight() {
        return false;
    }
}
