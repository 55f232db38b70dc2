/*
 * Reserves space for, and paints, the theme's list divider before each RecyclerView child whose
 * holder reports itself selected, in either linear orientation. getItemOffsets and onDraw both ask
 * shouldDivide, so reserved space and painted dividers agree on which items get one. The first and
 * last content items also get edgeOffset of extra space at their outer ends.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link android.support.v7.widget.RecyclerView.ItemDecoration} which will draw a divider line between items. This
 * provides layout managers the <b>divide by line</b> capability like vanilla {@link android.widget.ListView}s.
 *
 * This class differs from <b><code>DividerItemDecoration</code></b> in that it will draw dividers only between
 * items which are selected.  To accomplish this, the adapter's view holders must implement DividerSelector so, when
 * asked, these view holders will indicate whether or not to draw a divider.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

  public interface DividerSelector {
    boolean isSelected();
  }

  /**
   * Read from the theme's android.R.attr.listDivider; its intrinsic height or width sets the
   * divider thickness.
   */
  private Drawable divider;
  private int orientation;
  /**
   * Set true in the constructor, which makes position 1 the item that gets the leading edge
   * offset.
   */
  private boolean hasHeader;
  private int edgeOffset;
  private int padding;
  /**
   * Answer used for holders that don't implement DividerSelector; it starts false.
   */
  private boolean selectAll;

  public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
    final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
    divider = a.getDrawable(0);
    a.recycle();
    // Only VERTICAL or HORIZONTAL is accepted; any other value throws IllegalArgumentException.
    if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
    hasHeader = true;
    // Both the gap after each divider and the outer edge spacing come from material_padding.
    padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    edgeOffset = padding;
  }

  private boolean shouldDivide(View child, RecyclerView parent) {
    RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);

    if (holder instanceof DividerSelector) {
      return ((DividerSelector) holder).isSelected();
    } else {
      return selectAll;
    }
  }

  @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int pos = parent.getChildLayoutPosition(view);
    parent.getAdapter().getItemCount();
    int edgeTop = 0;
    int edgeBottom = 0;
    // The first content item gets leading space and the last adapter item gets trailing space;
    // when both are the same item, the first branch wins and no trailing space is added.
    if (pos == (hasHeader ? 1 : 0)) {
      edgeTop = edgeOffset;
      edgeBottom = 0;
    } else if (pos == (parent.getAdapter().getItemCount() - 1)) {
      edgeBottom = edgeOffset;
      edgeTop = 0;
    }
    // No divider space is reserved at position 0. Example, vertical, divider 2 px, padding 16: a
    // selected item at position 1 gets top 16 + 2 + 16 = 34, and a selected last item gets top 18
    // and bottom 16.
    if (pos > 0 && shouldDivide(view, parent)) {
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        outRect.set(0, edgeTop + divider.getIntrinsicHeight()+padding, 0, edgeBottom);
      } else {
        outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        outRect.set(edgeTop+divider.getIntrinsicWidth()+padding, 0, edgeBottom, 0);
      }
    } else {

      // Unselected items keep only their edge spacing, which is zero for items in the middle.
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, edgeTop, 0, edgeBottom);
      } else {
        outRect.set(edgeTop, 0, edgeBottom, 0);
      }
    }
  }

  @Override public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      int left = parent.getPaddingLeft();
      int right = parent.getWidth() - parent.getPaddingRight();
      int childCount = parent.getChildCount();
      int dividerHeight = divider.getIntrinsicHeight();

      // Starting at child index 1 skips the first attached view; indexes count visible children,
      // not adapter positions.
      for (int i = 1; i < childCount; i++) {
        View child = parent.getChildAt(i);
        if (shouldDivide(child, parent)) {
          RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
          // Adding 0.5 rounds the translation, so 3.6 becomes 4, and the divider moves with a
          // child that is being animated.
          int top = (int) (child.getTranslationY() + 0.5f);
          top = child.getTop() - layoutParams.topMargin + top;
          divider.setBounds(left, top, right, top + dividerHeight);
          divider.draw(c);
        }
      }
    } else {
      int top = parent.getPaddingTop();
      int bottom = parent.getHeight() - parent.getPaddingBottom();
      int childCount = parent.getChildCount();
      int dividerWidth = divider.getIntrinsicWidth();

      for (int i = 1; i < childCount; i++) {
        View child = parent.getChildAt(i);
        if (shouldDivide(child, parent)) {
          RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
          int left = (int) (child.getTranslationX() + 0.5f);
          left = child.getLeft() - layoutParams.leftMargin + left;
          divider.setBounds(left, top, left + dividerWidth, bottom);
          divider.draw(c);
        }
      }
    }
  }
}
