package com.mivorio.dev245803.app667300;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait for an interstitial.
 */
final class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
