package com.mivorio.dev245803.app667300;

/**
 * Attribute sets of the custom views; index 0 of each is the one attribute the view reads.
 */
final class Styleables {
    static final class ScrimStyleables {
        static final int[] ScrimInsetsFrameLayout = { R.attr.insetsScrim };
        static final int[] SlidingPanel = { R.attr.slideDuration };
        static final int[] TintableImageView = { R.attr.imageTint };
    }
}
