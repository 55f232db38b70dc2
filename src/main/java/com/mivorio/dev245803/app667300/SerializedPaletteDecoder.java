/*
 * Reads a SerializablePalette written through Java serialization and returns its rebuilt palette
 * as a Glide resource.
 */
package com.mivorio.dev245803.app667300;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SerializedPaletteDecoder implements com.bumptech.glide.load.ResourceDecoder {
    private static com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> readSerialized(InputStream inputStream) throws IOException {
        ObjectInputStream oin = null;
        try {
            oin = new ObjectInputStream(inputStream);
            final SerializablePalette sp = (SerializablePalette) oin.readObject();
            return new SimpleResource<>(sp.palette);
        } catch (Exception e) {
            throw new IOException("Cannot read palette", e);
        }
    }

    @Override
    public final com.bumptech.glide.load.engine.Resource decode(Object source, int width, int height) throws IOException {
        return readSerialized(((InputStream) source));
    }

    @Override
    public final String getId() {
        return SerializedPaletteDecoder.class.getSimpleName();
    }
}
