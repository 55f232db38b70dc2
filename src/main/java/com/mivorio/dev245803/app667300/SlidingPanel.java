/*
 * A LinearLayout that reads an animation duration from its styled attributes, loads the fade
 * animation, and holds a listener that sets the panel GONE once an animation ends. SavedState
 * carries a visibility int across a state save.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
  private int animationDuration = 300;
  private boolean hidden = false;
  private Animation hideAnimation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ScrimStyleables.SlidingPanel, 0, 0);
    // Index 0 of the SlidingPanel styleable; 300 is used when the attribute is absent.
    animationDuration = a.getInt(0, 300);
    a.recycle();
    hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  /**
   * Once set on an animation, it makes the panel GONE only at the end, so the animation stays
   * visible while it runs.
   */
  Animation.AnimationListener hideListener = new Animation.AnimationListener() {
    @Override public final void onAnimationEnd(Animation animation) {
      setVisibility(GONE);
    }

    @Override public final void onAnimationRepeat(Animation animation) {
    }

    @Override public final void onAnimationStart(Animation animation) {
    }
  };

  static class SavedState extends BaseSavedState {
    int visibility;

    /**
     * Reads in the order writeToParcel writes, base state first and then visibility; changing one
     * order without the other corrupts the restored state.
     */
    private SavedState(Parcel in) {
      super(in);
      this.visibility = in.readInt();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(this.visibility);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
     */
    public static final Parcelable.Creator<SavedState> CREATOR
        = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
