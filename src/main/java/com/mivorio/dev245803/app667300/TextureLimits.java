package com.mivorio.dev245803.app667300;

/**
 * The largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout.
 */
final class TextureLimits {
    static int maxWidth = 2048;
    static int maxHeight = 2048;
}
