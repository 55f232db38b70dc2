/*
 * Writes a Glide palette resource as a serialized SerializablePalette and reports success as a
 * boolean instead of throwing.
 */
package com.mivorio.dev245803.app667300;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializedPaletteEncoder implements com.bumptech.glide.load.ResourceEncoder {
    private static boolean writeSerialized(com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> paletteResource, OutputStream outputStream) {
        boolean result = false;
        final SerializablePalette sp = new SerializablePalette(paletteResource.get());
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(sp);
            // flush pushes buffered object data to the underlying stream, which is left open for
            // its owner to close.
            oos.flush();
            result = true;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    @Override
    public final String getId() {
        return SerializedPaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean encode(Object data, OutputStream os) {
        return writeSerialized((com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette>) data, os);
    }
}
