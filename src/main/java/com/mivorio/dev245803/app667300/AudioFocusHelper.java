/*
 * Wraps AudioManager focus calls for the music stream. Both calls pass the same listener object,
 * which abandoning focus needs, and each returns true only when the system answers
 * AUDIOFOCUS_REQUEST_GRANTED.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for the music stream.
 */
final class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * durationHint is an AudioManager AUDIOFOCUS_GAIN constant; later focus changes are reported
     * to the listener.
     */
    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
