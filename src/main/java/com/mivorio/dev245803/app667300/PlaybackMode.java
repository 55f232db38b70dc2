/*
 * Chooses between streaming an item and downloading it before playback.
 */
package com.mivorio.dev245803.app667300;

/**
 * Playback Mode
 */
enum PlaybackMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
