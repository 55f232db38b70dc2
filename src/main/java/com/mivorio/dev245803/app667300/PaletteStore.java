package com.mivorio.dev245803.app667300;

/**
 * Holds at most one palette per list position.
 */
public interface PaletteStore {
    android.support.v7.d.b getPalette(int position);
    void setPalette(int position, android.support.v7.d.b palette);
}
