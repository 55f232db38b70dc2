package com.mivorio.dev245803.app667300;

/**
 * Receives the tags of a track; null when they could not be read.
 */
interface OnTrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
