/*
 * Inflates a layout chosen by the subclass into a host ViewGroup when shouldShow allows it, and
 * lets the subclass fill it through bindView. For the DOWN and UP slide types it also schedules a
 * slide animation. Subclasses supply shouldShow, getLayoutId and bindView; onAttach, onHide and
 * onDestroy are empty hooks they may override.
 */
package com.mivorio.dev245803.app667300;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideNotification {
	protected abstract boolean shouldShow();

	protected abstract int getLayoutId();

	protected void onAttach(Activity activity) {
	}

	protected void onHide(Activity activity) {
	}

	protected void onDestroy(Activity activity) {
	}

	protected abstract boolean bindView(Activity activity, View view);

	SlideNotificationCallback callback;
	boolean isShowing = false;
	private boolean dismissed = false;

	/**
	 * Returns true whenever the view was added to host, whether or not an animation was scheduled.
	 * A null activity or host, a false shouldShow or a failed inflation all return false and leave
	 * host unchanged. The value bindView returns does not change the outcome.
	 */
	public boolean show(final Activity activity, ViewGroup host, final int slideType) {
		boolean shown = false;

		if (activity != null && host != null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			final int layoutId = getLayoutId();
			View v = null;
			if (shouldShow()) {
				if (inflater != null) {
					// With a null root, the layout_ attributes on the layout's root are dropped,
					// and host.addView falls back to default layout params.
					v = inflater.inflate(layoutId, null);
					if (v != null) {
						bindView(activity, v);
					}
				}
			}
			if (v != null) {
				host.addView(v);
				if (slideType == SlideNotifications.SlideType.DOWN) {
					if(SlideNotifications.AnimationCheck.isAllowed(activity))
					{
					Handler h = new Handler();
					TranslateAnimation animation;
					AccelerateInterpolator interpolator = new AccelerateInterpolator(1.0f);
					// A Y delta of 1.0 relative to the view moves it by its own height over 500
					// ms, so an 80 px view moves 80 px down.
					animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
					    Animation.RELATIVE_TO_SELF, 1.0f);
					animation.setDuration(500);
					animation.setInterpolator(interpolator);
					animation.setAnimationListener(new ViewAnimationListener(v));

					// The animation starts only 20000 ms after the view appears, through a Handler
					// on the calling thread's Looper.
					h.postDelayed(new StartAnimationRunnable(v, animation), 20000);
					}
				} else if (slideType == SlideNotifications.SlideType.UP) {
					if(SlideNotifications.AnimationCheck.isAllowed(activity))
					{
					Handler h = new Handler();
					TranslateAnimation animation;
					AccelerateInterpolator interpolator = new AccelerateInterpolator(1.0f);
					animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
					    Animation.RELATIVE_TO_SELF, -1.0f);
					animation.setDuration(500);
					animation.setInterpolator(interpolator);
					animation.setAnimationListener(new ViewAnimationListener(v));
					h.postDelayed(new StartAnimationRunnable(v, animation), 20000);
					}
				}
				shown = true;
			}
		}
		return shown;
	}

	
}
