/*
 * Decodes a two-colour PNG into a Palette through PaletteStreamDecoder, encodes that palette with
 * the disk-cache encoder, and decodes those bytes again with the same decoder. The one decoder
 * must therefore accept both an image stream and an encoded palette. The test checks that every
 * swatch, and the swatch each target chose, comes back unchanged.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaletteCodecTest {
    private final PaletteStreamDecoder decoder = new PaletteStreamDecoder(new SerializedPaletteDecoder(),
            new StreamBitmapDecoder(new BitmapPoolAdapter(), DecodeFormat.PREFER_ARGB_8888));

    /**
     * Fills the 40 by 40 bitmap with one colour, then clips to the top 20 rows and fills those
     * with a second, so the palette sees two distinct colours.
     */
    private static byte[] image() {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(20, 60, 200));
        canvas.clipRect(0, 0, 40, 20);
        canvas.drawColor(Color.rgb(240, 200, 120));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void imageBecomesPaletteThatSurvivesTheDiskCacheEncoding() throws Exception {
        Palette palette = ((Resource<Palette>) decoder.decode(new ByteArrayInputStream(image()), 40, 40)).get();
        assertFalse(palette.getSwatches().isEmpty());
        // The decoded palette carries eight targets.
        assertEquals(8, palette.getTargets().size());

        ByteArrayOutputStream cached = new ByteArrayOutputStream();
        new PaletteMagicEncoder(new SerializedPaletteEncoder()).encode(new SimpleResource<>(palette), cached);
        // The encoded bytes start with zero, unlike a PNG, whose first byte is 0x89.
        assertEquals(0, cached.toByteArray()[0]);
        Palette read = ((Resource<Palette>) decoder.decode(new ByteArrayInputStream(cached.toByteArray()), 40, 40)).get();

        assertEquals(palette.getSwatches(), read.getSwatches());
        for (Target target : palette.getTargets()) {
            assertEquals(palette.getSwatchForTarget(target), read.getSwatchForTarget(target));
        }
        // The custom FIFTH target must still resolve to a swatch after the round trip.
        assertNotNull(read.getSwatchForTarget(PaletteTargets.FIFTH));
    }
}
