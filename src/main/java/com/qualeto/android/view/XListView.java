package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;

import java.util.Date;

/**
 * A list with pull-to-refresh and load-more. Pulling the top of the list down past the header's
 * height and letting go refreshes; reaching the last row (or tapping the footer) loads more while
 * load-more is enabled. The owner reports the end of each load with onRefreshComplete or
 * onLoadMoreComplete.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/** A pull is damped by this ratio, so the header follows the finger at about half speed. */
	private static final float OFFSET_RATIO = 1.8f;

	/**
	 * READY means the header has been pulled past its full height, so letting go refreshes.
	 * REFRESHING lasts until onRefreshComplete.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnRefreshListener onRefreshListener;
	private OnLoadMoreListener onLoadMoreListener;
	/**
	 * The owner's scroll listener. This list stays registered as the real listener and forwards
	 * every call here.
	 */
	private OnScrollListener outerScrollListener;

	private View headerView;
	private View headerContent;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private TextView headerHint;
	private TextView headerTime;
	private int headerContentHeight;

	private View footerView;
	private View footerContent;
	private ProgressBar footerProgress;
	private TextView footerHint;

	private boolean pullRefreshEnabled = true;
	private boolean loadMoreEnabled = true;
	private int headerState = STATE_NORMAL;
	private boolean loadingMore;
	/** Cleared when reaching the end started a load, set again once the user scrolls. */
	private boolean autoLoadMoreArmed = true;
	/**
	 * -1 means no gesture is being tracked. The first event then sets it, so a gesture whose down
	 * never reached onTouchEvent starts measuring from there.
	 */
	private float lastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Goes to super because the override below only stores the owner's listener.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		headerView = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerArrow = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		headerContentHeight = getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
		// Starts collapsed; pulling changes only the height of the header content.
		setHeaderVisibleHeight(0);
		addHeaderView(headerView, null, false);

		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer goes in before any adapter, so the adapter is always wrapped in a
		// HeaderViewListAdapter.
		addFooterView(footerView, null, false);
		// Shows or hides the footer to match the initial loadMoreEnabled.
		updateFooter();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		outerScrollListener = l;
	}

	public void enablePullRefresh(boolean enable) {
		pullRefreshEnabled = enable;
		// A refresh in progress keeps its header open until onRefreshComplete.
		if (!enable && headerState != STATE_REFRESHING) {
			setHeaderVisibleHeight(0);
		}
	}

	/**
	 * Shows the load-more footer and lets the end of the list load more, or hides it.
	 */
	public void enableLoadMore(boolean enable) {
		loadMoreEnabled = enable;
		if (!enable) {
			// Drops the loading state at once. A later onLoadMoreComplete only clears it again.
			loadingMore = false;
		}
		updateFooter();
	}

	public boolean isLoadMoreEnabled() {
		return loadMoreEnabled;
	}

	/**
	 * Shows the header in its refreshing state without asking the listener, for a load the owner
	 * starts itself.
	 */
	public void showLoadingState() {
		setHeaderState(STATE_REFRESHING);
		setHeaderVisibleHeight(headerContentHeight);
		// Scrolls to the top so the refreshing header is on screen.
		setSelection(0);
	}

	/**
	 * Acts as if the user had pulled the list down: shows the refreshing header and asks the
	 * listener to refresh.
	 */
	public void fakePullRefresh() {
		showLoadingState();
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	public boolean isRefreshing() {
		return headerState == STATE_REFRESHING;
	}

	public boolean isLoadingMore() {
		return loadingMore;
	}

	/**
	 * Ends a refresh: the header closes and shows the time, and the list is told its data
	 * changed. Returns false when no refresh was showing, in which case nothing was done.
	 */
	public boolean onRefreshComplete() {
		if (headerState != STATE_REFRESHING) {
			return false;
		}
		setHeaderState(STATE_NORMAL);
		setHeaderVisibleHeight(0);
		setRefreshTime(Utils.now());
		// New data may be short, so reaching the end may load more again without a scroll first.
		autoLoadMoreArmed = true;
		notifyDataSetChanged();
		return true;
	}

	/**
	 * Ends a load-more; the footer shows its normal hint again.
	 */
	public void onLoadMoreComplete() {
		loadingMore = false;
		updateFooter();
		notifyDataSetChanged();
	}

	/**
	 * Lets reaching the end of the list load more again, e.g. after the data was replaced.
	 */
	public void resetAutoLoadMoreState() {
		// Clears loadingMore even while a load is still running, so reaching the end can start a
		// second load.
		loadingMore = false;
		autoLoadMoreArmed = true;
		updateFooter();
	}

	/**
	 * The time of the last refresh shown in the header; null when the list was never refreshed.
	 */
	public void setRefreshTime(Date time) {
		if (time == null) {
			headerTime.setText(R.string.xlistview_never_refreshed);
		} else {
			headerTime.setText(getContext().getString(R.string.xlistview_last_refresh_time,
					Utils.getFormatedDate(time)));
		}
	}

	/**
	 * Tells the adapter inside the header/footer wrapper that its data changed.
	 */
	public void notifyDataSetChanged() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// Adapters that are not BaseAdapters are not notified.
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	public void updateSkins(ThemeMode themeMode) {
		SkinUtil.updateTextColor(headerHint, R.color.color_8, R.color.color_9, themeMode);
		SkinUtil.updateTextColor(headerTime, R.color.color_8, R.color.color_9, themeMode);
		SkinUtil.updateTextColor(footerHint, R.color.color_8, R.color.color_9, themeMode);
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// A negative value would read as MATCH_PARENT (-1) or WRAP_CONTENT (-2), so an upward drag
		// is clamped to 0.
		lp.height = Math.max(height, 0);
		headerContent.setLayoutParams(lp);
	}

	private int getHeaderVisibleHeight() {
		// Always an exact height, because init sets it through setHeaderVisibleHeight before any
		// touch.
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderState(int state) {
		headerState = state;
		switch (state) {
		case STATE_READY:
			headerArrow.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
			headerHint.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			headerArrow.setVisibility(View.GONE);
			headerProgress.setVisibility(View.VISIBLE);
			headerHint.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
			headerArrow.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
			headerHint.setText(R.string.xlistview_header_hint_normal);
			break;
		}
	}

	private void updateFooter() {
		footerContent.setVisibility(loadMoreEnabled ? View.VISIBLE : View.GONE);
		footerProgress.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
		footerHint.setText(loadingMore ? R.string.xlistview_footer_hint_loading : R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// At most one load at a time, never during a refresh, and only when a listener exists.
		if (loadMoreEnabled && !loadingMore && headerState != STATE_REFRESHING && onLoadMoreListener != null) {
			loadingMore = true;
			// onScroll will not start another load until the user scrolls again.
			autoLoadMoreArmed = false;
			updateFooter();
			onLoadMoreListener.onLoadMore();
		}
	}

	private void startRefresh() {
		setHeaderState(STATE_REFRESHING);
		setHeaderVisibleHeight(headerContentHeight);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Works only at the top with no refresh running. Once the header is open, upward moves
			// shrink it again.
			if (pullRefreshEnabled && headerState != STATE_REFRESHING && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// The cast truncates: a 90 px pull adds 50 px, and a 1 px move adds nothing.
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / OFFSET_RATIO));
				// With a 60 px header, 61 px or more turns the header READY, so letting go then
				// refreshes.
				setHeaderState(getHeaderVisibleHeight() > headerContentHeight ? STATE_READY : STATE_NORMAL);
				// Keeps the first row pinned at the top while the header grows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (headerState == STATE_READY) {
				startRefresh();
			} else if (headerState != STATE_REFRESHING) {
				// A pull that did not reach READY springs closed.
				setHeaderVisibleHeight(0);
			}
			break;
		default:
			break;
		}
		// The event still reaches ListView, so ordinary scrolling goes on.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_IDLE) {
			// Any drag or fling arms automatic load-more again.
			autoLoadMoreArmed = true;
		}
		if (outerScrollListener != null) {
			outerScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Reaching the last row loads more, once per scroll, but only when there are rows
		// besides the headers and the footer.
		boolean hasRows = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
		// Example: 10 rows plus one header and one footer make 12 items. With 5 items showing from
		// position 7, 7 + 5 >= 12 starts a load.
		if (hasRows && autoLoadMoreArmed && firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
		if (outerScrollListener != null) {
			outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
