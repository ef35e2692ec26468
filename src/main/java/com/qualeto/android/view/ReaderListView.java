package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The article list of a channel. It may carry a header with a horizontal pager (the carousel), and
 * leaves sideways swipes that start on that header to the pager.
 */
public class ReaderListView extends XListView {
	private View viewPagerHeader;
	private float downX;
	private float downY;
	private boolean touchOnPagerHeader;
	/**
	 * The smallest move in pixels that counts as a drag, scaled for the screen density.
	 */
	private int touchSlop;

	public ReaderListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ReaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Adds the carousel header; it must come before the adapter is set.
	 */
	public void addViewPagerHeader(View header) {
		viewPagerHeader = header;
		// Not selectable, so a tap on the carousel never becomes a list item click.
		addHeaderView(header, null, false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// Only a down inside the header's current bounds, while the header is attached to this
			// list, hands later sideways moves to the pager.
			touchOnPagerHeader = viewPagerHeader != null && viewPagerHeader.getParent() == this
					&& ev.getY() >= viewPagerHeader.getTop() && ev.getY() < viewPagerHeader.getBottom();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			// A sideways move on the carousel belongs to its pager, not to the list's scrolling.
			if (touchOnPagerHeader && dx > touchSlop && dx > dy) {
				// Example: with a slop of 16, a move of 20 px sideways and 10 px down stays with
				// the pager.
				return false;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
