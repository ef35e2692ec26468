/*
 * Stand-in for Jake Wharton's ViewPagerIndicator library (com.viewpagerindicator): the served
 * 2.4.1 lacks the TabPageIndicator.setTabAdapter the app calls, so the pieces the app uses are
 * written here. A pager adapter whose pages each have an icon for IconPageIndicator.
 */
package com.viewpagerindicator;

public interface IconPagerAdapter {
	/**
	 * The drawable (usually a state list: selected or not) shown for the page at index.
	 */
	int getIconResId(int index);

	int getCount();
}
