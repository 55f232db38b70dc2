/*
 * Holds one CacheItem per track uri, in insertion order, for the download and playback code to
 * update and query. Setters create a record on first use, while getters never create one and fall
 * back to a shared empty item. The map is sent between components and saved to disk as a Parcel.
 * It is written as a count followed by key, state name, complete flag, file path and progress for
 * each entry, and CREATOR reads the fields back in that same order.
 */
package com.mivorio.dev245803.app667300;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records keyed by track uri. Setting a value on an unknown uri creates its record.
 * Every status change reaches the listener, which is not parcelled.
 */
public class AudioCacheMap implements CacheListing, Parcelable {
    /**
     * A shared instance; anything that writes to it changes it for every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Holds the lock so that two threads cannot both create a record for the same new uri.
     */
    private synchronized CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Does not create a record, so asking about an unknown uri leaves isCached false.
     */
    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Downloads go to the app's folder on external storage.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev245803.app667300/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        record(uri).progress = progress;
    }

    @Override
    public void setStatusAndProgress(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState state) {
        // The listener is called after the record is updated, so a listener that reads getStatus
        // sees the new state.
        record(uri).state = state;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        record(uri).filePath = filePath;
    }

    @Override
    public void setComplete(String uri, boolean complete) {
        record(uri).complete = complete;
    }

    /**
     * True for any uri that has a record, even one with only progress set, so this does not mean
     * the file is downloaded.
     */
    @Override
    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return getItem(uri).complete;
    }

    @Override
    public int getProgress(String uri) {
        return getItem(uri).progress;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getDisplayName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : uri;
    }

    /**
     * A file in the cache folder whose name the uri decides, so a track always downloads to the
     * same place.
     */
    @Override
    public String getTempPath(String uri) {
        // The hash prefix keeps two tracks with the same file name but different uris apart, for
        // example two feeds that each have "ep1.mp3".
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "-" + getDisplayName(uri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The entry count comes first so that createFromParcel knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.complete ? 1 : 0);
            out.writeString(item.filePath);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Records go through record(), so a key that appears twice merges into one entry and
            // the later values win.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.record(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.complete = in.readInt() != 0;
                item.filePath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
