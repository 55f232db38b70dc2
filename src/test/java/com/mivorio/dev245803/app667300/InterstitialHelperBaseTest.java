/*
 * Stubs the abstract interstitial helper so that canShowAd, isReady and tryShow all return one
 * flag, and logs each show attempt and the pending action into one list. run performs one show,
 * then a dismiss or a failure if the ad showed, and returns the log. Each case therefore checks
 * whether, and when, the action ran relative to the show.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InterstitialHelperBaseTest {
    private final List<String> log = new ArrayList<>();

    private InterstitialHelperBase helper(final int adState, final boolean shows) {
        return new InterstitialHelperBase() {
            @Override protected boolean canShowAd(Activity activity) { return shows; }
            @Override protected int getAdState() { return adState; }
            @Override protected boolean isReady() { return shows; }
            @Override protected boolean tryShow(Activity activity) {
                log.add("show");
                return shows;
            }
        };
    }

    private String run(int adState, boolean shows, boolean dismissed) {
        log.clear();
        InterstitialHelperBase helper = helper(adState, shows);
        // The activity is null here because none of the stubs use it.
        helper.show(null, () -> log.add("action"));
        if (shows) {
            if (dismissed) {
                helper.onAdDismissed();
            } else {
                helper.onAdFailed();
            }
        }
        return String.join(",", log);
    }

    @Test
    public void pendingActionRunsOnceWhereTheAdStateSays() {
        assertEquals("action,show", run(AdState.RUN_BEFORE_SHOW, true, true));
        assertEquals("show,action", run(AdState.RUN_AFTER_SHOW, true, true));
        assertEquals("show,action", run(AdState.RUN_ON_DISMISS, true, true));
        // With RUN_ON_DISMISS a failed ad never runs the action; the next case shows that
        // RUN_ON_DISMISS_OR_FAIL does.
        assertEquals("show", run(AdState.RUN_ON_DISMISS, true, false));
        assertEquals("show,action", run(AdState.RUN_ON_DISMISS_OR_FAIL, true, false));
        // Even with canShowAd false, tryShow is still called and logged, and the action then runs.
        assertEquals("show,action", run(AdState.RUN_ON_DISMISS, false, false));
    }
}
