/*
 * Glide module that sets Glide to prefer ARGB_8888 when decoding images; it registers no extra
 * components.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // PREFER_ARGB_8888 requests 32-bit pixels with alpha, but only as a preference.
        com.bumptech.glide.load.DecodeFormat decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
        builder.setDecodeFormat(decodeFormat);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
