package com.mivorio.dev245803.app667300;

import android.app.Activity;
import android.provider.Settings;

/**
 * Slide directions of a SlideNotification and the check that allows the slide animation.
 */
final class SlideNotifications {
    static final class SlideType {
        static final int DOWN = 1;
        static final int UP = 2;
    }

    static final class AnimationCheck {
        /**
         * Animations are allowed unless the user switched them off in the system settings.
         */
        static boolean isAllowed(Activity activity) {
            return Settings.Global.getFloat(activity.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
        }
    }
}
