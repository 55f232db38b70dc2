package com.mivorio.dev245803.app667300;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b.a;

/**
 * Passes the decoded palette to a PaletteCallback.
 */
public final class PaletteTarget extends a {
    PaletteCallback callback = null;
    private final int width;
    private final int height;

    public PaletteTarget(PaletteCallback callback) {
        // The byte argument only selects the private constructor.
        this(callback, (byte) 0);
    }

    private PaletteTarget(PaletteCallback callback, byte dummy) {
        this.callback = callback;
        // Both sizes stay Integer.MIN_VALUE for the life of the object.
        width = Integer.MIN_VALUE;
        height = Integer.MIN_VALUE;
    }

    @Override
    public final void a(Drawable placeholder) {
        super.a(placeholder);
    }

    @Override
    public final void a(com.bumptech.glide.f.b.g cb) {
        // The sizes are fixed, so this check gives the same result on every call.
        if (!com.bumptech.glide.h.h.a(width, height)) {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given"
                    + " width: " + width + " and height: " + height
                    + ", either provide dimensions in the constructor"
                    + " or call override()");
        }
        cb.a(width, height);
    }

    @Override
    public final void a(Exception e, Drawable errorDrawable) {
        super.a(e, errorDrawable);
    }

    @Override
    public final void a(Object resource, com.bumptech.glide.f.a.c transition) {
        android.support.v7.d.b palette = (android.support.v7.d.b) resource;
        // With a null callback the palette is dropped. The transition is never used.
        if (callback != null)
            callback.onPaletteReady(palette);
    }

}
