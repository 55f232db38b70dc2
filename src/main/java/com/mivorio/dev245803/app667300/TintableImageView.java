/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList for the
 * current drawable state, using SRC_IN as the default mode. The tint comes from a styled attribute
 * at construction or from setImageTint. drawableStateChanged applies it again, so stateful tints
 * follow state changes such as pressed.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
  private ColorStateList tintColors;
  private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadTint(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadTint(context, attrs, defStyle);
  }

  private void applyTint() {
    if (tintColors != null) {
      // Color 0 is used when no state in the list matches.
      setColorFilter(tintColors.getColorForState(getDrawableState(), 0), tintMode);
    }
  }

  private void loadTint(Context context, AttributeSet attrs, int defStyle) {
    if (context != null) {
      // A missing referenced resource throws NotFoundException, which is swallowed, so the view
      // stays untinted unless tintColors was already set.
      try {
        final TintTypedArray styled = TintTypedArray.obtainStyledAttributes(context, attrs, Styleables.ScrimStyleables.TintableImageView, defStyle, 0);
        // A resource reference is resolved through AppCompatResources; otherwise the attribute is
        // read as an inline color, which may be null.
        int id = styled.getResourceId(0, 0);
        if (id != 0) {
          tintColors = AppCompatResources.getColorStateList(context, id);
        } else {
          tintColors = styled.getColorStateList(0);
        }
        styled.recycle();
        applyTint();
      } catch (Resources.NotFoundException e) {
        // can happen if it can't find referenced resources.
      }
    }
  }

  public final void setImageTint(final ColorStateList tintColors, final PorterDuff.Mode tintMode) {
    this.tintColors = tintColors;
    this.tintMode = tintMode;
    // A null list removes the filter instead of tinting.
    if (tintColors != null) {
      super.setColorFilter(tintColors.getColorForState(
              getDrawableState(), 0), tintMode);
      invalidate();
    } else {
      super.clearColorFilter();
    }
  }

  @Override protected void drawableStateChanged() {
    super.drawableStateChanged();
    // A list that is not stateful has one color, so applying it again would change nothing.
    if (tintColors != null && tintColors.isStateful()) {
      applyTint();
    }
  }
}
