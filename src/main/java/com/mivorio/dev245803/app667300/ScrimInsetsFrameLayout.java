/*
 * A FrameLayout that paints a drawable over the system-window insets it receives, as four strips
 * around its edges, after its children are drawn. The drawable comes from the styled attributes at
 * construction. fitSystemWindows stores the insets and turns drawing on when a drawable exists,
 * and draw reads them on each frame. Drawing is switched off at construction, so nothing is
 * painted before insets arrive.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable insetsScrim;
    private InsetsCallback insetsCallback;

    private Rect insets;
    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ScrimStyleables.ScrimInsetsFrameLayout,
        		defStyle, 0);

        if (null != a) {
            // Index 0 is the first attribute of the styleable; a missing attribute gives a null
            // drawable and no scrim.
            insetsScrim = a.getDrawable(0);

            a.recycle();

            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Top and bottom strips span the full width, while left and right run only between them,
        // so corners are not painted twice. With a 1080 by 1920 view and insets of top 63 and
        // bottom 126, the top strip is 0..63, the bottom strip is 1794..1920, and the side strips
        // span 63..1794.
        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetsScrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips pinned to the visible area instead of
            // moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            // tempBounds is reused for every strip, so drawing a frame allocates nothing.
            insetsScrim.setBounds(tempBounds);
            insetsScrim.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            insetsScrim.setBounds(tempBounds);
            insetsScrim.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            insetsScrim.setBounds(tempBounds);
            insetsScrim.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetsScrim.setBounds(tempBounds);
            insetsScrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the caller's Rect do not move the strips; returning true
        // consumes the insets, so children do not apply them too.
        this.insets = new Rect(insets);
        setWillNotDraw(null == insetsScrim);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != insetsScrim) {
            // Lets the drawable request redraws of this view, for example while it animates; the
            // callback is cleared on detach so the drawable no longer refers to the detached view.
            insetsScrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != insetsScrim) {
            insetsScrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
