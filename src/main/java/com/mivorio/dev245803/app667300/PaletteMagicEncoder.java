/*
 * Writes a single zero byte and then lets the wrapped encoder write the palette, so a reader can
 * tell a stored palette from image data by its first byte.
 */
package com.mivorio.dev245803.app667300;

import java.io.IOException;
import java.io.OutputStream;

public class PaletteMagicEncoder implements com.bumptech.glide.load.ResourceEncoder {
    private final com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> paletteEncoder;

    public PaletteMagicEncoder(com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> paletteEncoder) {
        this.paletteEncoder = paletteEncoder;
    }

    private boolean writeWithMagic(com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> paletteResource, OutputStream outputStream) {
        try {
            // PaletteStreamDecoder treats a zero first byte as a stored palette and any other
            // first byte as an image.
            outputStream.write(0);
        } catch (IOException e) {
            // If the marker cannot be written, the delegate is never called and false is returned.
            return false;
        }
        return paletteEncoder.encode(paletteResource, outputStream);
    }

    @Override
    public final String getId() {
        // The id is the simple class name alone, whatever encoder is wrapped.
        return PaletteMagicEncoder.class.getSimpleName();
    }

    @Override
    public final boolean encode(Object data, OutputStream os) {
        return writeWithMagic((com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette>) data, os);
    }
}
