/*
 * A RelativeLayout that paints a drawable over the system-window insets, as four strips drawn
 * after its children, reading the drawable from the same styleable as the frame variant.
 * Construction loads the drawable and disables drawing; fitSystemWindows stores the insets and
 * re-enables drawing when a drawable exists; draw then paints the strips from the stored insets.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable insetsScrim;
    private InsetsCallback insetsCallback;

    private Rect insets;
    private Rect tempBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ScrimStyleables.ScrimInsetsFrameLayout,
        		defStyle, 0);

        if (null != a) {
            // The first styleable attribute supplies the scrim; if it is absent the drawable is
            // null and draw paints nothing.
            insetsScrim = a.getDrawable(0);

            a.recycle();

            // Keeps draw from running until fitSystemWindows supplies insets.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Strips use the view's current size; left and right fit between the top and bottom
        // strips. With a width of 1080 and right 42, the right strip spans x 1038..1080.
        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetsScrim != null) {
            int sc = canvas.save();
            // Offsets any scroll so the strips cover the visible edges rather than content
            // coordinates.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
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
        // Stored as a copy; returning true consumes the insets so children do not also pad for
        // them.
        this.insets = new Rect(insets);
        setWillNotDraw(null == insetsScrim);
        // Requests a redraw on the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // While attached, the drawable can invalidate this view; the link is dropped on detach.
        if (null != insetsScrim) {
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
