/*
 * Stand-in for jfeinstein10's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no
 * registry serves: only the members the app calls. It is a real container all the same: a left
 * menu, an optional right (secondary) menu and the content above them; showMenu, showSecondaryMenu
 * and showContent move the content aside and show the menu in the space left, and a horizontal
 * swipe does the same.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualeto.android.view.TouchEventInterceptor;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends ViewGroup {
	/** Only the left menu slides in. */
	public static final int LEFT = 0;
	/** Only the right menu slides in. */
	public static final int RIGHT = 1;
	/** The left menu and the secondary (right) menu. */
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY_MENU = 2;

	private final FrameLayout menuFrame;
	private final FrameLayout secondaryMenuFrame;
	private final FrameLayout contentFrame;
	private final List<View> ignoredViews = new ArrayList<View>();
	private final int touchSlop;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int touchModeBehind = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	private float fadeDegree;
	private int showing = SHOWING_CONTENT;
	private TouchEventInterceptor interceptor;
	private float downX;
	private float downY;
	private boolean dragging;
	private boolean ignoring;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		menuFrame = new FrameLayout(context);
		secondaryMenuFrame = new FrameLayout(context);
		contentFrame = new FrameLayout(context);
		addView(menuFrame);
		addView(secondaryMenuFrame);
		addView(contentFrame);
		updateVisibility();
	}

	public void setContent(View view) {
		contentFrame.removeAllViews();
		contentFrame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return contentFrame.getChildCount() == 0 ? null : contentFrame.getChildAt(0);
	}

	public void setMenu(View view) {
		menuFrame.removeAllViews();
		menuFrame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, false));
	}

	public View getMenu() {
		return menuFrame.getChildCount() == 0 ? null : menuFrame.getChildAt(0);
	}

	public void setSecondaryMenu(View view) {
		secondaryMenuFrame.removeAllViews();
		secondaryMenuFrame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSecondaryMenu(int layoutResId) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutResId, secondaryMenuFrame, false));
	}

	public View getSecondaryMenu() {
		return secondaryMenuFrame.getChildCount() == 0 ? null : secondaryMenuFrame.getChildAt(0);
	}

	/**
	 * LEFT, RIGHT or LEFT_RIGHT; a menu that the new mode no longer has is closed.
	 */
	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT or LEFT_RIGHT");
		}
		this.mode = mode;
		if (showing == SHOWING_MENU && mode == RIGHT || showing == SHOWING_SECONDARY_MENU && mode == LEFT) {
			showContent();
		}
	}

	public int getMode() {
		return mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public void setTouchModeBehind(int touchModeBehind) {
		this.touchModeBehind = touchModeBehind;
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	/**
	 * The width is only stored here and no shadow is drawn. The library draws its shadow drawable
	 * at this width beside the content.
	 */
	public void setShadowWidth(int pixels) {
		shadowWidth = pixels;
		invalidate();
	}

	public int getShadowWidth() {
		return shadowWidth;
	}

	/**
	 * The width of content that stays visible beside an open menu.
	 */
	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelOffset(resId));
	}

	public void setBehindOffset(int pixels) {
		behindOffset = pixels;
		requestLayout();
	}

	public int getBehindOffset() {
		return behindOffset;
	}

	/**
	 * The degree is only stored here. The library darkens the menu by it while the menu slides,
	 * when fading is on.
	 */
	public void setFadeDegree(float fadeDegree) {
		if (fadeDegree < 0 || fadeDegree > 1) {
			throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
		}
		this.fadeDegree = fadeDegree;
	}

	public float getFadeDegree() {
		return fadeDegree;
	}

	/**
	 * Touches that start on an ignored view never move the menu.
	 */
	public void addIgnoredView(View view) {
		if (!ignoredViews.contains(view)) {
			ignoredViews.add(view);
		}
	}

	public void removeIgnoredView(View view) {
		ignoredViews.remove(view);
	}

	public void clearIgnoredViews() {
		ignoredViews.clear();
	}

	/**
	 * Asked on every touch over the content whether the menu may take it; null lets the menu take
	 * any horizontal swipe.
	 */
	public void setContentViewInterceptTouchEventListener(TouchEventInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	public boolean isMenuShowing() {
		return showing != SHOWING_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return showing == SHOWING_SECONDARY_MENU;
	}

	public void showMenu() {
		if (mode != RIGHT) {
			show(SHOWING_MENU);
		}
	}

	public void showSecondaryMenu() {
		if (mode == RIGHT) {
			show(SHOWING_MENU);
		} else if (mode == LEFT_RIGHT) {
			show(SHOWING_SECONDARY_MENU);
		}
	}

	public void showContent() {
		show(SHOWING_CONTENT);
	}

	/**
	 * An open menu closes; otherwise the left menu (or, in RIGHT mode, the right one) opens.
	 */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else if (mode == RIGHT) {
			showSecondaryMenu();
		} else {
			showMenu();
		}
	}

	/**
	 * Here the content jumps to its new place at once, whereas the library's SlidingMenu scrolls
	 * it there with an animation.
	 */
	private void show(int state) {
		if (showing != state) {
			showing = state;
			updateVisibility();
			requestLayout();
			invalidate();
		}
	}

	private void updateVisibility() {
		boolean leftMenu = showing == SHOWING_MENU && mode != RIGHT;
		boolean rightMenu = showing == SHOWING_SECONDARY_MENU || showing == SHOWING_MENU && mode == RIGHT;
		menuFrame.setVisibility(leftMenu ? VISIBLE : INVISIBLE);
		secondaryMenuFrame.setVisibility(rightMenu ? VISIBLE : INVISIBLE);
	}

	private boolean rightMenuShowing() {
		return showing == SHOWING_SECONDARY_MENU || showing == SHOWING_MENU && mode == RIGHT;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = Math.max(0, width - behindOffset);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		menuFrame.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), exactHeight);
		secondaryMenuFrame.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), exactHeight);
		contentFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = Math.max(0, width - behindOffset);
		menuFrame.layout(0, 0, menuWidth, height);
		secondaryMenuFrame.layout(width - menuWidth, 0, width, height);
		// The content moves aside by the menu's width, so only behindOffset of it stays in view.
		int contentLeft = showing == SHOWING_CONTENT ? 0 : rightMenuShowing() ? -menuWidth : menuWidth;
		contentFrame.layout(contentLeft, 0, contentLeft + width, height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			ignoring = isIgnored(ev) || !touchAllowed(ev);
			// A tap on the strip of content beside an open menu closes the menu.
			if (!ignoring && isMenuShowing() && overContent(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!ignoring && !dragging) {
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
						&& (interceptor == null || isMenuShowing() || interceptor.shouldIntercept(ev))) {
					dragging = true;
				}
			}
			break;
		default:
			break;
		}
		if (!ignoring && interceptor != null && !isMenuShowing() && ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Lets the interceptor see where the gesture starts.
			interceptor.shouldIntercept(ev);
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop) {
				swipe(dx > 0);
			} else if (isMenuShowing() && overContent(ev)) {
				showContent();
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return true;
		}
	}

	/**
	 * A swipe to the right opens the left menu or closes the right one, and the other way round.
	 */
	private void swipe(boolean toRight) {
		if (toRight) {
			if (rightMenuShowing()) {
				showContent();
			} else if (!isMenuShowing()) {
				showMenu();
			}
		} else {
			if (showing == SHOWING_MENU && mode != RIGHT) {
				showContent();
			} else if (!isMenuShowing()) {
				showSecondaryMenu();
			}
		}
	}

	private boolean touchAllowed(MotionEvent ev) {
		int touchMode = isMenuShowing() ? touchModeBehind : touchModeAbove;
		if (touchMode == TOUCHMODE_NONE) {
			return false;
		}
		if (touchMode == TOUCHMODE_MARGIN && !isMenuShowing()) {
			int margin = Math.max(touchSlop * 3, getWidth() / 20);
			return ev.getX() <= margin || ev.getX() >= getWidth() - margin;
		}
		return true;
	}

	private boolean overContent(MotionEvent ev) {
		return ev.getX() >= contentFrame.getLeft() && ev.getX() < contentFrame.getRight();
	}

	private boolean isIgnored(MotionEvent ev) {
		int[] location = new int[2];
		for (View view : ignoredViews) {
			if (view.getVisibility() != VISIBLE || view.getWindowToken() == null) {
				continue;
			}
			view.getLocationOnScreen(location);
			float x = ev.getRawX();
			float y = ev.getRawY();
			if (x >= location[0] && x < location[0] + view.getWidth() && y >= location[1]
					&& y < location[1] + view.getHeight()) {
				return true;
			}
		}
		return false;
	}
}
