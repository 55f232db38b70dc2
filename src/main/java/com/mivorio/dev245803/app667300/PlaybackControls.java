package com.mivorio.dev245803.app667300;

/**
 * What a player can do with the track it holds.
 */
public interface PlaybackControls {
    enum Action { SEEK_TO }

    boolean supportsAction(Action action);
}
