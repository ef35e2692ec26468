package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of an article page. It tells its listener each time the scrolling reaches the end of
 * the content.
 */
public class PageWebView extends WebView {

    private OnReachBottomListener reachBottomListener;

    public PageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null stops the notifications.
     */
    public void setReachBottomListener(OnReachBottomListener reachBottomListener) {
        this.reachBottomListener = reachBottomListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The content height is in CSS pixels, the scroll position and height in device pixels.
        // Only a move downwards that ends at the bottom counts.
        if (reachBottomListener != null && t > oldt
                && getContentHeight() * getResources().getDisplayMetrics().density <= t + getHeight() + 1) {
            // Example: content of 1000 CSS px at density 1.5 is 1500 px. With a 600 px view, any
            // downward scroll ending at t = 899 or more counts, thanks to the 1 px slack.
            reachBottomListener.onReach();
        }
    }

    public interface OnReachBottomListener {
        void onReach();
    }
}
