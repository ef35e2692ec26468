/*
 * Stand-in for Jake Wharton's ViewPagerIndicator library (com.viewpagerindicator): the served
 * 2.4.1 lacks the setTabAdapter the app calls, so the pieces the app uses are written here. A row
 * of tabs over a ViewPager: each tab's view comes from the tab adapter (getView(position, null,
 * this)), tapping a tab shows its page and the tab of the current page is selected.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	private final LinearLayout tabLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private ListAdapter tabAdapter;
	private int selectedTabIndex;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The adapter that makes the view of each tab; its count should match the pager's.
	 */
	public void setTabAdapter(ListAdapter tabAdapter) {
		this.tabAdapter = tabAdapter;
		if (viewPager != null) {
			notifyDataSetChanged();
		}
	}

	public void setViewPager(ViewPager view) {
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	/**
	 * Asks the tab adapter for every tab's view again, e.g. after a count on a tab changed.
	 */
	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		// With no tab adapter there are no tabs; the library builds one text tab per page from the
		// pager adapter's titles.
		int count = tabAdapter != null ? tabAdapter.getCount() : 0;
		for (int i = 0; i < count; i++) {
			View tab = tabAdapter.getView(i, null, tabLayout);
			final int index = i;
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int oldSelected = viewPager.getCurrentItem();
					viewPager.setCurrentItem(index);
					if (oldSelected == index) {
						selectTab(index);
					}
				}
			});
			tabLayout.addView(tab);
		}
		if (selectedTabIndex >= count) {
			selectedTabIndex = Math.max(count - 1, 0);
		}
		selectTab(viewPager != null ? viewPager.getCurrentItem() : selectedTabIndex);
		requestLayout();
	}

	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		viewPager.setCurrentItem(item);
		selectTab(item);
	}

	/**
	 * Unlike the library, this does not scroll the row to centre the selected tab.
	 */
	private void selectTab(int item) {
		selectedTabIndex = item;
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			tabLayout.getChildAt(i).setSelected(i == item);
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}
}
