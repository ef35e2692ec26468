package com.qualeto.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose section header stays pinned at the top while the section's rows scroll under it,
 * and is pushed up by the header of the next section. The adapter says, per first visible
 * position, whether the header is hidden, shown or pushed up, and fills it.
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * Adapter of a list with a pinned header.
	 */
	public interface PinnedHeaderAdapter {
		/**
		 * Values returned by getPinnedHeaderState. Any other value matches no case, so the header
		 * keeps its previous visibility.
		 */
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		/**
		 * One of PINNED_HEADER_GONE, PINNED_HEADER_VISIBLE and PINNED_HEADER_PUSHED_UP for the
		 * first visible position.
		 */
		int getPinnedHeaderState(int position);

		/**
		 * Fills the header for the section of the position; alpha goes from 0 to 255.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	/**
	 * Full opacity, used whenever the header is not being pushed up.
	 */
	private static final int MAX_ALPHA = 255;

	private PinnedHeaderAdapter adapter;
	private View headerView;
	/**
	 * The header is never added as a child here, so dispatchDraw draws it by hand only while this
	 * is set.
	 */
	private boolean headerViewVisible;
	private int headerViewWidth;
	private int headerViewHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		headerView = view;
		// A fading edge would show through the pinned header.
		if (headerView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// With any other adapter the field is null and configureHeaderView does nothing, so no
		// header shows.
		this.adapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			// Measured with the list's own specs, so the header can be as wide as the list.
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerViewWidth = headerView.getMeasuredWidth();
			headerViewHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (headerView != null) {
			// Placed at the top first; configureHeaderView may then shift it upwards.
			headerView.layout(0, 0, headerViewWidth, headerViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Places and fills the pinned header for the first visible position; called on each scroll.
	 */
	public void configureHeaderView(int position) {
		if (headerView == null || adapter == null) {
			return;
		}
		switch (adapter.getPinnedHeaderState(position)) {
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
			headerViewVisible = false;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			adapter.configurePinnedHeader(headerView, position, MAX_ALPHA);
			// Laid out again only when an earlier push-up moved it, which avoids a layout on every
			// scroll.
			if (headerView.getTop() != 0) {
				headerView.layout(0, 0, headerViewWidth, headerViewHeight);
			}
			headerViewVisible = true;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			// The last row of a section: the header moves up with that row's bottom edge and
			// fades as it goes.
			View firstView = getChildAt(0);
			// No rows laid out yet, so the header is left as it was.
			if (firstView == null) {
				break;
			}
			int bottom = firstView.getBottom();
			int headerHeight = headerView.getHeight();
			int y;
			int alpha;
			if (bottom < headerHeight) {
				y = bottom - headerHeight;
				// Example: a 60 px header with the row bottom at 45 gives y = -15 and alpha = 255
				// * 45 / 60 = 191 after integer division.
				alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
			} else {
				y = 0;
				alpha = MAX_ALPHA;
			}
			adapter.configurePinnedHeader(headerView, position, alpha);
			// Laid out again only when the offset changed since the last scroll.
			if (headerView.getTop() != y) {
				headerView.layout(0, y, headerViewWidth, headerViewHeight + y);
			}
			headerViewVisible = true;
			break;
		}
		// Redraws so dispatchDraw picks up the new visibility, position and alpha.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerViewVisible) {
			// Drawn after the rows, so it covers whatever scrolls under it.
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
