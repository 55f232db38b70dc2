/*
 * A WebView that works as a nested scrolling child, so that a scrolling parent can take part of
 * each vertical drag before and after the page scrolls itself. The interface methods all delegate
 * to one NestedScrollingChildHelper. onTouchEvent drives the protocol: a down event starts a
 * vertical nested scroll, each move offers the delta to the parent first and then reports what the
 * WebView leaves unused, and up, cancel and pointer changes stop it. The fields nestedYOffset and
 * lastMotionY carry gesture state between events.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView
                                 implements NestedScrollingChild {

// Constants
   public static final String TAG = NestedScrollWebView.class.getSimpleName();

// Fields
   private NestedScrollingChildHelper nestedHelper;
   /**
    * Total distance the parent has shifted this view in the window since the last ACTION_DOWN; it
    * is added to each event copy so the WebView sees coordinates that stay steady while the view
    * moves.
    */
   private int nestedYOffset;
   /**
    * Y of the previous event, corrected by any parent shift, so the next delta measures only
    * finger travel.
    */
   private int lastMotionY;
   /**
    * Reused output arrays filled by the helper; only index 1, the vertical value, is read.
    */
   private final int[] scrollOffset = new int[2];
   private final int[] scrollConsumed = new int[2];

// Constructors
   public NestedScrollWebView(final Context context,
                              final AttributeSet attributeSet) {
      super(context, attributeSet);
      initHelper();
   }
   public NestedScrollWebView(final Context context,
                              final AttributeSet attributeSet,
                              final int defaultStyle) {
      super(context, attributeSet, defaultStyle);
      initHelper();
   }

// NestedScrollWebView methods
   private void initHelper() {
      this.nestedHelper = new NestedScrollingChildHelper(this);
      setNestedScrollingEnabled(true);  // enable nested scrolling
   }

// NestedScrollingChild interface methods
   @Override
   public boolean dispatchNestedFling(final float velocityX,
                                      final float velocityY,
                                      final boolean consumed) {
      return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
   }

   @Override
   public boolean dispatchNestedPreFling(final float velocityX,
                                         final float velocityY) {
      return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
   }

   @Override
   public boolean dispatchNestedPreScroll(final int dx,
                                          final int dy,
                                          final int[] consumed,
                                          final int[] offsetInWindow) {
      return this.nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
   }

   @Override
   public boolean dispatchNestedScroll(final int dxConsumed,
                                       final int dyConsumed,
                                       final int dxUnconsumed,
                                       final int dyUnconsumed,
                                       final int[] offsetInWindow) {
      return this.nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
   }

   @Override
   public boolean hasNestedScrollingParent() {
      return nestedHelper.hasNestedScrollingParent();
   }

   @Override
   public boolean isNestedScrollingEnabled() {
      return this.nestedHelper.isNestedScrollingEnabled();
   }

   @Override
   public void setNestedScrollingEnabled(final boolean enabled) {
      nestedHelper.setNestedScrollingEnabled(enabled);
   }

   @Override
   public boolean startNestedScroll(final int axes) {
      return this.nestedHelper.startNestedScroll(axes);
   }

   @Override
   public void stopNestedScroll() {
      this.nestedHelper.stopNestedScroll();
   }

// WebView methods
   @Override
   public boolean onTouchEvent(final MotionEvent motionEvent) {
      boolean retValue = false;
      // Copy that carries the accumulated offset and collects the parent shifts during a move; it
      // is handed to the WebView and recycled before returning.
      MotionEvent vtev = MotionEvent.obtain(motionEvent);
      final int actionMasked = MotionEventCompat.getActionMasked(motionEvent);
      if(actionMasked == MotionEvent.ACTION_DOWN) {
         nestedYOffset = 0;
      }

      // Raw Y of this event, truncated to whole pixels; deltas are computed from it, not from the
      // offset copy.
      final int y = (int) motionEvent.getY();

      // Applied before the switch so every action handled below, not only moves, reaches the
      // WebView with the accumulated offset.
      vtev.offsetLocation(0.0f, nestedYOffset);
      switch(actionMasked) {
         case MotionEvent.ACTION_DOWN:
            lastMotionY = y;
            // Start new nested scroll
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            retValue = super.onTouchEvent(vtev);
            break;
         case MotionEvent.ACTION_MOVE:
            // Positive when the finger moves up: with lastMotionY 500 and y 470, deltaY is 30.
            int deltaY = lastMotionY - y;
            // NestedPreScroll
            if(dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
               // The parent's share is removed first; if it consumed 10 of 30, 20 is left for the
               // WebView.
               deltaY -= scrollConsumed[1];
               vtev.offsetLocation(0.0f, scrollOffset[1]);
               nestedYOffset += scrollOffset[1];
            }

            final int oldY = getScrollY();
            // Subtracting the parent's shift keeps the view's own movement out of the next delta.
            lastMotionY = y - scrollOffset[1];
            // Clamped only at the top; nothing here caps the bottom. It only works out how much
            // the WebView would take; the actual scroll happens in super.onTouchEvent. With oldY 5
            // and deltaY -20, newScrollY is 0, dyConsumed -5 and dyUnconsumed -15, which goes to
            // the parent.
            final int newScrollY = Math.max(0, oldY + deltaY);
            final int dyConsumed = newScrollY - oldY;
            final int dyUnconsumed = deltaY - dyConsumed;

            if(dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
               // A second parent shift after the post-scroll also has to come out of the reference
               // point.
               lastMotionY -= scrollOffset[1];
               vtev.offsetLocation(0.0f, scrollOffset[1]);
               nestedYOffset += scrollOffset[1];
            }

            retValue = super.onTouchEvent(vtev);
            break;
         // A second finger going down or up also ends the nested scroll.
         case MotionEvent.ACTION_POINTER_DOWN:
         case MotionEvent.ACTION_POINTER_UP:
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            stopNestedScroll();
            retValue = super.onTouchEvent(vtev);
            break;
         // Other actions skip super.onTouchEvent and return false.
         default:
            break;
      }
      // The copy from obtain goes back to the pool; it must not be used after this.
      vtev.recycle();
      return retValue;
   }


}
