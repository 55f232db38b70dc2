package com.mivorio.dev245803.app667300;

import android.content.Context;

/**
 * The cache record of one track: its download and playback state, whether its file is complete,
 * where the file is and the saved playback position in milliseconds (-1 for none).
 */
public final class CacheItem {
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelRes;

        CacheState(int labelRes) {
            this.labelRes = labelRes;
        }

        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean complete;
    public String filePath = "";
    public int progress = -1;

    /**
     * A shared record standing for a track the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
