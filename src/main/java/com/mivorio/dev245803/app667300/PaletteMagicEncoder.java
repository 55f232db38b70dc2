package com.mivorio.dev245803.app667300;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a single 0 byte, then delegates to the wrapped encoder. PaletteStreamDecoder needs that
 * byte to skip image decoding.
 */
public class PaletteMagicEncoder implements com.bumptech.glide.load.f {
    private final com.bumptech.glide.load.f<android.support.v7.d.b> paletteEncoder;

    public PaletteMagicEncoder(com.bumptech.glide.load.f<android.support.v7.d.b> paletteEncoder) {
        this.paletteEncoder = paletteEncoder;
    }

    private boolean writeWithMagic(com.bumptech.glide.load.b.l<android.support.v7.d.b> paletteResource, OutputStream outputStream) {
        try {
            outputStream.write(0);
        } catch (IOException e) {
            // If the marker write fails, this returns false and the wrapped encoder is never
            // called.
            return false;
        }
        return paletteEncoder.a(paletteResource, outputStream);
    }

    @Override
    public final String a() {
        return PaletteMagicEncoder.class.getSimpleName();
    }

    @Override
    public final boolean a(Object data, OutputStream os) {
        return writeWithMagic((com.bumptech.glide.load.b.l<android.support.v7.d.b>) data, os);
    }
}
