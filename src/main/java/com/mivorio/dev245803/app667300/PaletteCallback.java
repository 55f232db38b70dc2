/*
 * Receives a finished palette, either alone or together with its view and list position.
 */
package com.mivorio.dev245803.app667300;

import android.view.View;

public interface PaletteCallback {
    void onPaletteReady(android.support.v7.graphics.Palette palette);
    void onPaletteReady(android.support.v7.graphics.Palette palette, View view, int position);
}
