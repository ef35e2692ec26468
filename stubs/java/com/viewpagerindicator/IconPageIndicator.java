/*
 * Stand-in for Jake Wharton's ViewPagerIndicator library (com.viewpagerindicator): the served
 * 2.4.1 lacks the TabPageIndicator.setTabAdapter the app calls, so the pieces the app uses are
 * written here. A row of icons, one per page of a ViewPager whose adapter is an IconPagerAdapter;
 * the icon of the current page is selected.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A plain row that never scrolls, unlike the library's, which sits in a HorizontalScrollView and
 * scrolls the selected icon into view.
 */
public class IconPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int selectedIndex;

	public IconPageIndicator(Context context) {
		this(context, null);
	}

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setViewPager(ViewPager view) {
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(null);
		}
		PagerAdapter adapter = view.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	/**
	 * Builds one icon per page again, after the pager's adapter changed.
	 */
	public void notifyDataSetChanged() {
		removeAllViews();
		IconPagerAdapter iconAdapter = (IconPagerAdapter) viewPager.getAdapter();
		int count = iconAdapter.getCount();
		for (int i = 0; i < count; i++) {
			ImageView view = new ImageView(getContext());
			view.setImageResource(iconAdapter.getIconResId(i));
			view.setPadding(4, 0, 4, 0);
			addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		if (selectedIndex >= count) {
			selectedIndex = count - 1;
		}
		setCurrentItem(Math.max(selectedIndex, 0));
		requestLayout();
	}

	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		selectedIndex = item;
		viewPager.setCurrentItem(item);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == item);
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
		setCurrentItem(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}
}
