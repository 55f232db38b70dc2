package com.mivorio.dev245803.app667300;

/**
 * Information about a whole playlist that a PlaylistLoader found while parsing.
 */
public class PlaylistInfo {
}
