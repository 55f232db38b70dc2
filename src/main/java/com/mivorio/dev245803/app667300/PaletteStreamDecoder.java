/*
 * Decodes a Glide input stream into a Palette from one of two formats and picks the format by the
 * first byte. A leading zero byte, the marker PaletteMagicEncoder writes, means a stored palette:
 * the marker is consumed and the rest of the stream goes to the palette decoder. Any other first
 * byte means image data: the bitmap decoder produces a bitmap, a palette is generated from it with
 * the eight PaletteTargets, and the bitmap is then recycled. The stream must support mark and
 * reset, so a stream without that support is wrapped in a BufferedInputStream.
 */
package com.mivorio.dev245803.app667300;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class PaletteStreamDecoder implements com.bumptech.glide.load.ResourceDecoder {
    private final com.bumptech.glide.load.ResourceDecoder<InputStream, android.support.v7.graphics.Palette> paletteDecoder;
    private final com.bumptech.glide.load.ResourceDecoder<InputStream, Bitmap> bitmapDecoder;

    public PaletteStreamDecoder(
            com.bumptech.glide.load.ResourceDecoder<InputStream, android.support.v7.graphics.Palette> paletteDecoder,
            com.bumptech.glide.load.ResourceDecoder<InputStream, Bitmap> bitmapDecoder) {
        this.paletteDecoder = paletteDecoder;
        this.bitmapDecoder = bitmapDecoder;
    }

    private com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> decodePalette(InputStream inputStream, int width, int height) throws IOException {
        // Wrap the stream so that it can be peeked
        InputStream wrapped = inputStream.markSupported() ? inputStream : new BufferedInputStream(inputStream);

        if (!wrapped.markSupported()) {
            throw new IllegalArgumentException("Cannot peek");
        }

        // Peek to decode based on the type of data
        wrapped.mark(1);
        // read returns -1 at the end of the stream, and -1 casts to a nonzero byte, so an empty
        // stream takes the image path.
        final byte firstBytes = (byte) wrapped.read();
        final boolean isImage = firstBytes != 0;
        wrapped.reset();

        // Load palette, either from pre-formatted palette or from image data
        com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> container = null;
        if (isImage) {
            com.bumptech.glide.load.engine.Resource<Bitmap> bitmapResource = bitmapDecoder.decode(wrapped, width, height);
            try {
                Bitmap bitmap = bitmapResource.get();
                // clearTargets removes the builder's default targets, so only the eight custom
                // targets are matched.
                android.support.v7.graphics.Palette palette = new android.support.v7.graphics.Palette.Builder(bitmap).clearTargets().addTarget(PaletteTargets.FIRST).addTarget(PaletteTargets.SECOND).addTarget(PaletteTargets.THIRD).addTarget(PaletteTargets.FOURTH).addTarget(PaletteTargets.FIFTH).addTarget(PaletteTargets.SIXTH).addTarget(PaletteTargets.SEVENTH).addTarget(PaletteTargets.EIGHTH).generate();
                if (Collections.unmodifiableList(palette.getSwatches()).isEmpty()) {
                    // No swatches found: generate again with the builder's list cleared
                    android.support.v7.graphics.Palette.Builder builder = new android.support.v7.graphics.Palette.Builder(bitmap).clearTargets().addTarget(PaletteTargets.FIRST).addTarget(PaletteTargets.SECOND).addTarget(PaletteTargets.THIRD).addTarget(PaletteTargets.FOURTH).addTarget(PaletteTargets.FIFTH).addTarget(PaletteTargets.SIXTH).addTarget(PaletteTargets.SEVENTH).addTarget(PaletteTargets.EIGHTH);
                    builder.clearFilters();
                    palette = builder.generate();
                }
                container = new SimpleResource<>(palette);
            } finally {
                // Recycling in finally gives the bitmap back even when palette generation throws.
                bitmapResource.recycle();
            }
        } else {
            // Reads the marker a second time after the reset, consuming it so that paletteDecoder
            // starts at the payload.
            int magic = wrapped.read();
            if (magic != 0) {
                throw new IOException("Cannot read palette magic.");
            }

            container = paletteDecoder.decode(wrapped, width, height);
        }
        return container;
    }

    /**
     * Returns a color palette from the stream.
     */
    @Override
    public final com.bumptech.glide.load.engine.Resource decode(Object source, int width, int height) throws IOException {
        // Glide passes the source as an Object; it must be an InputStream or the cast throws
        // ClassCastException.
        return decodePalette(((InputStream) source), width, height);
    }

    @Override
    public final String getId() {
        return PaletteStreamDecoder.class.getSimpleName();
    }
}
