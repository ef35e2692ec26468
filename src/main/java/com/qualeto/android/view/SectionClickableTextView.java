package com.qualeto.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * TextView whose appended sections may carry their own colour and click target. A touch on a
 * clickable section opens that section's intent; a touch anywhere else is handled as a normal
 * click on the view, so the row's onClick still works.
 */
public class SectionClickableTextView extends TextView {
	/**
	 * The span under the last down event. While it is non-null, this view keeps the gesture until
	 * up or cancel.
	 */
	private ClickableSpan pressedSpan;

	public SectionClickableTextView(Context context) {
		super(context);
	}

	public SectionClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionClickableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Appends the text with the span over all of it.
	 */
	public void append(CharSequence text, Object span) {
		SpannableString section = new SpannableString(text);
		// SPAN_EXCLUSIVE_EXCLUSIVE stops text appended right after this section from taking on its
		// span.
		section.setSpan(span, 0, section.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		append(section);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			pressedSpan = findClickableSpan(event);
			if (pressedSpan != null) {
				// Consuming the down keeps TextView from starting its own press, so the row's
				// click does not fire as well.
				return true;
			}
		} else if (pressedSpan != null) {
			// The click fires only when the finger lifts over the same span it went down on.
			if (action == MotionEvent.ACTION_UP && pressedSpan == findClickableSpan(event)) {
				pressedSpan.onClick(this);
			}
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				pressedSpan = null;
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private ClickableSpan findClickableSpan(MotionEvent event) {
		Layout layout = getLayout();
		if (layout == null || !(getText() instanceof Spanned)) {
			return null;
		}
		// Turns view coordinates into layout coordinates by taking off the padding and adding the
		// scroll.
		int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
		int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
		int line = layout.getLineForVertical(y);
		// Beside a short line, getOffsetForHorizontal would still return that line's last
		// character, so touches there match no span.
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
			return null;
		}
		int offset = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] spans = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
		// Where spans overlap, the first one getSpans returns wins.
		return spans.length == 0 ? null : spans[0];
	}

	/**
	 * A coloured section that starts the given intent when clicked.
	 */
	public static class SectionClickableSpan extends ClickableSpan {
		private final Context context;
		private final int color;
		private final Intent intent;

		public SectionClickableSpan(Context context, int colorResId, Intent intent) {
			this.context = context;
			// The colour is resolved once, here.
			this.color = context.getResources().getColor(colorResId);
			this.intent = intent;
		}

		@Override
		public void onClick(View widget) {
			if (intent == null) {
				return;
			}
			// A context outside an activity (e.g. the application) needs a new task to start one.
			if (!(context instanceof Activity)) {
				// addFlags changes the stored intent itself, so the flag stays set for later
				// clicks.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(color);
			// Clickable sections show only their colour, without the default link underline.
			ds.setUnderlineText(false);
		}
	}

	/**
	 * A plain coloured section.
	 */
	public static class ColorSpan extends ForegroundColorSpan {
		public ColorSpan(Context context, int colorResId) {
			super(context.getResources().getColor(colorResId));
		}
	}
}
