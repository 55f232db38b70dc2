/*
 * Declares reads and writes of each track's cache record, keyed by the track uri: state, progress,
 * file path and completeness. It also declares one listener slot for state changes.
 */
package com.mivorio.dev245803.app667300;

/**
 * The audio cache as its users see it: one CacheItem per track uri.
 */
public interface CacheListing {
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    CacheItem getItem(String uri);
    String getCacheDirectory();
    void setListener(CacheListener listener);
    void setProgress(String uri, int progress);
    void setStatusAndProgress(String uri, int progress, CacheItem.CacheState state);
    void setStatus(String uri, CacheItem.CacheState state);
    void setFilePath(String uri, String filePath);
    void setComplete(String uri, boolean complete);
    boolean isCached(String uri);
    boolean isDownloaded(String uri);
    /**
     * Follows CacheItem, where -1 stands for no saved position.
     */
    int getProgress(String uri);
    CacheItem.CacheState getStatus(String uri);
    String getFilePath(String uri);
    String getDisplayName(String uri);
    String getTempPath(String uri);
}
