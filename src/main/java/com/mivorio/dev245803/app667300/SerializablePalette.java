/*
 * Converts Palette targets to and from string keys so that a palette can pass through Java
 * serialization; SerializedPaletteEncoder and SerializedPaletteDecoder wrap and unwrap it. Reading
 * depends on the static map filled when the class loads: a key resolves only if a registered
 * target has the same field values, and otherwise readObject throws InvalidObjectException.
 */
package com.mivorio.dev245803.app667300;

import android.support.v7.graphics.Palette;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SerializablePalette implements Serializable {
    /**
     * Static, so it is not part of the serialized form. Only the six Target
     * constants and the eight PaletteTargets are registered. Targets whose fields are identical
     * produce the same key, and the later put replaces the earlier one.
     */
    private static final Map<String, android.support.v7.graphics.Target> paletteByKey = new HashMap<>();
    static {
        paletteByKey.put(buildSwatchKey(android.support.v7.graphics.Target.VIBRANT), android.support.v7.graphics.Target.VIBRANT);
        paletteByKey.put(buildSwatchKey(android.support.v7.graphics.Target.LIGHT_VIBRANT), android.support.v7.graphics.Target.LIGHT_VIBRANT);
        paletteByKey.put(buildSwatchKey(android.support.v7.graphics.Target.DARK_VIBRANT), android.support.v7.graphics.Target.DARK_VIBRANT);
        paletteByKey.put(buildSwatchKey(android.support.v7.graphics.Target.MUTED), android.support.v7.graphics.Target.MUTED);
        paletteByKey.put(buildSwatchKey(android.support.v7.graphics.Target.DARK_MUTED), android.support.v7.graphics.Target.DARK_MUTED);
        paletteByKey.put(buildSwatchKey(android.support.v7.graphics.Target.LIGHT_MUTED), android.support.v7.graphics.Target.LIGHT_MUTED);

        // Custom targets must be registered as well, because a palette built with PaletteTargets,
        // as PaletteStreamDecoder builds one, writes their keys.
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
     * The only instance field. Palette is not serializable, so writeObject stores its swatches and
     * the keys of its targets, and readObject generates the palette again from them.
     */
    transient android.support.v7.graphics.Palette palette;

    /**
     * The palette is held by reference and read only when serialization runs, so it must not be
     * null by then.
     */
    public SerializablePalette(android.support.v7.graphics.Palette palette) {
        this.palette = palette;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        List<Palette.Swatch> swatches = palette.getSwatches();
        // The layout is the swatch count, then rgb and population for each swatch, then the target
        // count and one UTF key per target. For example, two swatches and one target give int 2,
        // four ints, int 1 and one string, and readObject reads them back in exactly this order.
        out.writeInt(swatches.size());
        for (Palette.Swatch swatch : swatches) {
            out.writeInt(swatch.getRgb());
            out.writeInt(swatch.getPopulation());
        }
        List<android.support.v7.graphics.Target> targets = palette.getTargets();
        out.writeInt(targets.size());
        for (android.support.v7.graphics.Target target : targets) {
            out.writeUTF(buildSwatchKey(target));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException {
        List<Palette.Swatch> swatches = new ArrayList<>();
        // Counts down from the stored size, so a zero or negative count reads nothing. Java
        // evaluates constructor arguments left to right, so the first int is the rgb and the
        // second is the population, matching writeObject.
        for (int i = in.readInt(); i > 0; i--) {
            swatches.add(new Palette.Swatch(in.readInt(), in.readInt()));
        }
        // clearTargets drops the builder's default targets, so only the stored targets are
        // applied.
        Palette.Builder builder = new Palette.Builder(swatches).clearTargets();
        for (int i = in.readInt(); i > 0; i--) {
            android.support.v7.graphics.Target target = paletteByKey.get(in.readUTF());
            if (target == null) {
                // An unregistered key fails the whole read instead of dropping that one target.
                throw new InvalidObjectException("Unknown palette target");
            }
            builder.addTarget(target);
        }
        palette = builder.generate();
    }

    /**
     * Joins the fields with "_" in this fixed order: exclusive, population, lightness and
     * saturation weights, lightness min/target/max, saturation min/target/max. Reordering them
     * changes every key.
     */
    private static String buildSwatchKey(android.support.v7.graphics.Target swatch) {
        // Numbers are appended in their default string form, so two targets share a key only when
        // every field prints identically.
        final StringBuilder sb = new StringBuilder();
        sb.append(swatch.isExclusive());
        sb.append("_").append(swatch.getPopulationWeight());
        sb.append("_").append(swatch.getLightnessWeight());
        sb.append("_").append(swatch.getMinimumLightness());
        sb.append("_").append(swatch.getTargetLightness());
        sb.append("_").append(swatch.getMaximumLightness());
        sb.append("_").append(swatch.getSaturationWeight());
        sb.append("_").append(swatch.getMinimumSaturation());
        sb.append("_").append(swatch.getTargetSaturation());
        sb.append("_").append(swatch.getMaximumSaturation());
        return sb.toString();
    }
}
