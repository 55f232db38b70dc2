/*
 * Base class for interstitial ad helpers. Subclasses supply readiness, showing and an AdState that
 * decides when a caller's action runs: before showing, after showing, on dismissal, or on
 * dismissal or failure. show stores the action and runs it according to that state, and subclasses
 * report results through onAdDismissed and onAdFailed. Separately, a single static receiver
 * watches audio player state broadcasts and saves the current AudioItem when one is awaited.
 */
package com.mivorio.dev245803.app667300;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * One receiver is shared by the whole process; null means it is not registered.
     */
    private static InterstitialHelperBase.AudioServiceReceiver receiver;
    static boolean awaitingItem;
    /**
     * Filled only when a Paused state arrives while awaitingItem is true; awaitingItem is then
     * cleared, so only the first matching pause is kept.
     */
    static AudioItem currentItem;
    static boolean showing;
    static Context context;
    boolean enabled = true;

    /**
     * Runs at most once, because runPendingAction clears it after running.
     */
    private Runnable pendingAction;

    protected abstract boolean canShowAd(Activity activity);

    protected abstract int getAdState();

    /**
     * With RUN_BEFORE_SHOW, the action runs before tryShow. If no ad is shown afterwards, the
     * second runPendingAction does nothing because the action is already cleared.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getAdState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialFinished();
        }
        boolean isShowing = tryShow(activity);
        // An ad that fails to show runs the action at once so that the caller does not wait for a
        // dismissal that never comes.
        if (!isShowing || getAdState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialFinished();
        }
        return isShowing;
    }


    protected abstract boolean isReady();

    static void registerAudioReceiver(Context context) {
        // Registers only once; later calls do nothing until unregisterAudioReceiver clears the
        // field.
        if (InterstitialHelperBase.receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            InterstitialHelperBase.receiver = new InterstitialHelperBase.AudioServiceReceiver();
            context.registerReceiver(InterstitialHelperBase.receiver, filter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (InterstitialHelperBase.receiver != null) {
            try {
                context.unregisterReceiver(InterstitialHelperBase.receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            InterstitialHelperBase.receiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean tryShow(Activity activity);

    protected void onAdDisplayed(Activity activity) {
    }

    /**
     * Called after an interstitial is dismissed
     */
    protected final void onAdDismissed() {
        // Only the dismissal states run the action here; the other states have already run it in
        // show.
        if (getAdState() == AdState.RUN_ON_DISMISS || getAdState() == AdState.RUN_ON_DISMISS_OR_FAIL) {
            runPendingAction();
        }
        AdLoader.onInterstitialFinished();
    }

    protected final void onAdFailed() {
        // Failure runs the action only for RUN_ON_DISMISS_OR_FAIL; with RUN_ON_DISMISS, an ad that
        // fails after showing leaves the action pending.
        if (getAdState() == AdState.RUN_ON_DISMISS_OR_FAIL) {
            runPendingAction();
        }
        AdLoader.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String playerStateString = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
                // Enum.valueOf throws for a missing or unknown state string, so the STATE extra
                // must name a PlayerState constant.
                switch (AudioService.PlayerState.valueOf(playerStateString)) {
                    case Paused:
                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
