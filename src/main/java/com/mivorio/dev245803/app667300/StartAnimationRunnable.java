/*
 * Runnable holding one view and one animation, so the start can be posted or run later.
 */
package com.mivorio.dev245803.app667300;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the given animation on the view when run.
 */
final class StartAnimationRunnable implements Runnable {
    private final View view;
    private final Animation animation;

    StartAnimationRunnable(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        // Each run restarts the same Animation instance.
        view.startAnimation(animation);
    }
}
