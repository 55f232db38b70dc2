package com.mivorio.dev245803.app667300;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable wrapper that lets a palette go through ObjectOutputStream and come back through
 * ObjectInputStream.
 */
final class SerializablePalette implements Serializable {
    /**
     * Static, so it is not part of the serialized form. Only the six android.support.v7.d.c
     * constants and the eight PaletteTargets are registered. Targets whose fields are identical
     * produce the same key, and the later put replaces the earlier one.
     */
    private static final Map<String, android.support.v7.d.c> paletteByKey = new HashMap<>();
    static {
        paletteByKey.put(buildSwatchKey(android.support.v7.d.c.b), android.support.v7.d.c.b);
        paletteByKey.put(buildSwatchKey(android.support.v7.d.c.a), android.support.v7.d.c.a);
        paletteByKey.put(buildSwatchKey(android.support.v7.d.c.c), android.support.v7.d.c.c);
        paletteByKey.put(buildSwatchKey(android.support.v7.d.c.e), android.support.v7.d.c.e);
        paletteByKey.put(buildSwatchKey(android.support.v7.d.c.f), android.support.v7.d.c.f);
        paletteByKey.put(buildSwatchKey(android.support.v7.d.c.d), android.support.v7.d.c.d);

        paletteByKey.put(buildSwatchKey(PaletteTargets.FIRST), PaletteTargets.FIRST);
        paletteByKey.put(buildSwatchKey(PaletteTargets.SECOND), PaletteTargets.SECOND);
        paletteByKey.put(buildSwatchKey(PaletteTargets.THIRD), PaletteTargets.THIRD);
        paletteByKey.put(buildSwatchKey(PaletteTargets.FOURTH), PaletteTargets.FOURTH);
        paletteByKey.put(buildSwatchKey(PaletteTargets.FIFTH), PaletteTargets.FIFTH);
        paletteByKey.put(buildSwatchKey(PaletteTargets.SIXTH), PaletteTargets.SIXTH);
        paletteByKey.put(buildSwatchKey(PaletteTargets.SEVENTH), PaletteTargets.SEVENTH);
        paletteByKey.put(buildSwatchKey(PaletteTargets.EIGHTH), PaletteTargets.EIGHTH);
    }

    /**
     * The only instance field. Default serialization writes it, so its runtime type must be
     * serializable for writeObject to succeed.
     */
    android.support.v7.d.b palette;

    public SerializablePalette(android.support.v7.d.b palette) {
        this.palette = palette;
    }

    /**
     * Joins the fields with "_" in this fixed order: j, i[2], i[1], h[0], h[1], h[2], i[0], g[0],
     * g[1], g[2]. Reordering them changes every key.
     */
    private static String buildSwatchKey(android.support.v7.d.c swatch) {
        final StringBuilder sb = new StringBuilder();
        sb.append(swatch.j);
        sb.append("_").append(swatch.i[2]);
        sb.append("_").append(swatch.i[1]);
        sb.append("_").append(swatch.h[0]);
        sb.append("_").append(swatch.h[1]);
        sb.append("_").append(swatch.h[2]);
        sb.append("_").append(swatch.i[0]);
        sb.append("_").append(swatch.g[0]);
        sb.append("_").append(swatch.g[1]);
        sb.append("_").append(swatch.g[2]);
        return sb.toString();
    }
}
