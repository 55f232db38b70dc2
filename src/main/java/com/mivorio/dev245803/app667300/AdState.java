package com.mivorio.dev245803.app667300;

/**
 * When an interstitial's pending action runs, as InterstitialHelperBase.getAdState returns it.
 */
final class AdState {
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_DISMISS = 2;
    static final int RUN_ON_DISMISS_OR_FAIL = 3;
}
