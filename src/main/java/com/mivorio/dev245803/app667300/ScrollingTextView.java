package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that its
 * scrolling text keeps running.
 */
public class ScrollingTextView extends TextView {
	
	public ScrollingTextView(Context context) {
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, 
			AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	/**
	 * Reporting focus at all times keeps the scrolling text running while another view holds real
	 * focus.
	 */
	@Override
	public boolean isFocused() { 
		return true;
	}
	
	// Only pass on focus gains, never focus losses
	@Override
	protected void onFocusChanged(boolean focused,
			int direction, Rect previouslyFocusedRect) {
		if (focused) {
			// Losses never reach the superclass, so it never treats the view as unfocused and
			// stops the text.
			super.onFocusChanged(
					focused, direction, previouslyFocusedRect);
		}
	}
	
	// Only pass on window focus gains, never window focus losses
	@Override 
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
