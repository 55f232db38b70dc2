package com.mivorio.dev245803.app667300;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Applies one setting, PREFER_ARGB_8888, to the builder it is handed.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        com.bumptech.glide.load.a_2 decodeFormat = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
        builder.g = decodeFormat;
    }
}
