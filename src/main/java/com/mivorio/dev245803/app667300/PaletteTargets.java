package com.mivorio.dev245803.app667300;

import android.support.v7.graphics.Target;

/**
 * Eight swatch targets, from light to dark, each vibrant and muted. The weights sum to 1, so
 * normalising them leaves each target unchanged.
 */
final class PaletteTargets {
    static final Target FIRST = build(0.85f, 1f);
    static final Target SECOND = build(0.85f, 0.3f);
    static final Target THIRD = build(0.65f, 1f);
    static final Target FOURTH = build(0.65f, 0.3f);
    static final Target FIFTH = build(0.45f, 1f);
    static final Target SIXTH = build(0.45f, 0.3f);
    static final Target SEVENTH = build(0.25f, 1f);
    static final Target EIGHTH = build(0.25f, 0.3f);

    private static Target build(float lightness, float saturation) {
        return new Target.Builder()
                .setMinimumLightness(lightness - 0.1f).setTargetLightness(lightness).setMaximumLightness(lightness + 0.1f)
                .setMinimumSaturation(saturation - 0.3f).setTargetSaturation(saturation).setMaximumSaturation(1f)
                .setSaturationWeight(0.25f).setLightnessWeight(0.5f).setPopulationWeight(0.25f)
                .setExclusive(false).build();
    }
}
