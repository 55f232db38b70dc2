/*
 * Stores and looks up a palette by its integer position.
 */
package com.mivorio.dev245803.app667300;

public interface PaletteStore {
    android.support.v7.graphics.Palette getPalette(int position);
    void setPalette(int position, android.support.v7.graphics.Palette palette);
}
