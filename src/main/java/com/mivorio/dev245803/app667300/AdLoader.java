package com.mivorio.dev245803.app667300;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is part of this app, so no banner or interstitial
 * is ever shown. Banner containers are hidden and every pending action runs at once.
 */
final class AdLoader {
    /**
     * With no ad to show, the helper runs each pending action as soon as it is handed over.
     */
    private static final InterstitialHelperBase interstitial = new InterstitialHelperBase() {
        @Override
        protected boolean canShowAd(Activity activity) {
            return false;
        }

        @Override
        protected int getAdState() {
            return AdState.RUN_AFTER_SHOW;
        }

        @Override
        protected boolean isReady() {
            return false;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            return false;
        }
    };

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void showInterstitial(Activity activity, Runnable action) {
        interstitial.show(activity, action);
    }

    static void onActivityRestart() {
    }

    static void onActivityStopped(Activity activity) {
    }

    static void onInterstitialFinished() {
    }
}
