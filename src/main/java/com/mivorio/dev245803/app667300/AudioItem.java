package com.mivorio.dev245803.app667300;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is the file name of an asset, a local path or a remote URL,
 * and also the key of its record in the audio cache. The tag fields stay empty unless a feed or
 * the track's tags filled them.
 */
public final class AudioItem implements Parcelable {
    /**
     * How a track is reached, parsed from a playlist's track_types array.
     */
    public enum TrackType {
        ASSET, LOCAL, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Base information a PlaylistLoader may modify while parsing.
     */
    public static class BaseInfo {
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    /** Null when the track has none, so the screens show no_description. */
    public final String description;
    public final TrackType type;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String date = "";
    /** Length in seconds, 0 when unknown. */
    public int duration;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null && description.length() > 0 ? description : null;
        this.type = type;
    }

    /**
     * A shared placeholder that matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** The file lives under the assets folder of its playlist. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The file is a path on this device. */
    public boolean isLocal() {
        return type == TrackType.LOCAL;
    }

    /** A remote file that can be streamed or downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** A live stream, which can only be streamed. */
    public boolean isStreamOnly() {
        return type == TrackType.STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
