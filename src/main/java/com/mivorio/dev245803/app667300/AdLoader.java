package com.mivorio.dev245803.app667300;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is part of this app, so no banner or interstitial
 * is ever shown. Banner containers are hidden and every pending action runs at once.
 */
final class AdLoader {
    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }

    static void onActivityStopped(Activity activity) {
    }

    static void onInterstitialFinished() {
    }
}
