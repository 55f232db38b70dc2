/*
 * Holds one playlist's tracks, metadata and playback settings. It is built once through
 * PlaylistBuilder, either from resource arrays or, through PlaylistLoader, from a saved JSON file
 * that the loader can also write back. After construction the tracks and metadata are fixed. Only
 * the cursor, mode, play order, repeat mode and player state change. previous and advance move the
 * cursor under the repeat and order rules, and setCurrentIndex turns any invalid index into -1.
 */
package com.mivorio.dev245803.app667300;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index, -1 for none). The list screen and
 * AudioService share one instance, so the cursor and the player state stay in step on both sides.
 */
public final class Playlist {
    /**
     * OFF stops at both ends. ONE_TRACK keeps a finished track current in advance. ALL_TRACKS
     * makes both previous and advance wrap around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE affects only advance; previous always steps back by index.
     */
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistMode { MANUAL }

    /** Why the cursor moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator for all playlists, used only for the shuffle picks in advance.
     */
    private static final Random random = new Random();

    /** The asset folder of the tracks, which is also the playlist's id. */
    public final String id;
    /**
     * Never null: a null builder folder becomes the empty string, and that string is also the id.
     */
    public final String folder;
    public final String title;
    /** Full class name of the episode screen, and the part of it shared by every variant. */
    public final String activityClassName;
    /**
     * Derived from the folder text before its first slash, so folder "talks/part1" gives "talks".
     * Only an empty folder falls back to the class name, which becomes "null" when that is unset
     * too.
     */
    public final String activityName;
    public final String author;
    public final String imageUrl;
    public final String description;
    public final String link;
    public final String category;
    public final String source;
    public final String album;
    public final String artist;
    public final String genre;
    /**
     * 0 when left unset in the builder or missing from a loaded file.
     */
    public final float volumeMultiplier;
    public final boolean useAndroidBuffer;
    public final boolean preBufferNextTrack;
    public final boolean mono;
    public final long dateCreated;
    public final int trackCount;
    public final int revision;
    /**
     * Unlike the final fields, these four can change after construction, through whoever holds the
     * shared instance.
     */
    public PlaylistMode mode = PlaylistMode.MANUAL;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Nothing in this class adds, removes or reorders tracks, so indices stay stable for the
     * cursor.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index: previous, advance and setCurrentIndex each keep it so.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        folder = builder.folder != null ? builder.folder : "";
        id = folder;
        title = builder.title;
        activityClassName = builder.activityClassName;
        int slash = folder.indexOf('/');
        String prefix = slash > 0 ? folder.substring(0, slash) : folder;
        activityName = prefix.length() > 0 ? prefix : String.valueOf(activityClassName);
        author = builder.author;
        imageUrl = builder.imageUrl;
        description = builder.description;
        link = builder.link;
        category = builder.category;
        source = builder.source;
        album = builder.album;
        artist = builder.artist;
        genre = builder.genre;
        volumeMultiplier = builder.volumeMultiplier;
        useAndroidBuffer = builder.useAndroidBuffer;
        preBufferNextTrack = builder.preBufferNextTrack;
        mono = builder.mono;
        dateCreated = builder.dateCreated;
        trackCount = builder.trackCount;
        revision = builder.revision;
        // A null builder value keeps the default here: MANUAL, SEQUENTIAL or OFF.
        if (builder.mode != null) {
            mode = builder.mode;
        }
        if (builder.playOrder != null) {
            playOrder = builder.playOrder;
        }
        if (builder.repeatMode != null) {
            repeatMode = builder.repeatMode;
        }
        // Copied, so tracks later added to the builder do not reach this playlist.
        items = new ArrayList<>(builder.items);
    }

    /**
     * A hook run before a list screen compares its playlist with the service's.
     */
    static void prepare() {
    }

    /**
     * A playlist with remote files can be expanded, saved and refreshed by its playlist manager.
     */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        // Walks the type and file arrays in parallel, up to the shorter length. It returns true at
        // the first REMOTE track whose file starts with "http", which also matches "https". Empty
        // arrays give false.
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.REMOTE && files[i].startsWith("http")) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including the -1 cursor, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index, such as 5 in a three-track list, clears the cursor to -1 rather than
        // throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test stops -1 from counting as current, even while the cursor itself is
        // -1.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return item != null ? indexOfUri(item.uri) : -1;
    }

    public int indexOfUri(String uri) {
        // Linear search that returns the first match, so a later duplicate uri is never found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps loaded again as another object. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two loads of the same folder match even if their tracks or cursors
        // differ.
        return other != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Moves the cursor back one track, to the last one from the first when all tracks repeat.
     */
    public boolean previous() {
        // From track 0, or with no current track, it wraps to the last track only under
        // ALL_TRACKS. Otherwise it returns false and leaves the cursor as it was.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves the cursor to the next track: a random other one when shuffling, the first after the
     * last when all tracks repeat. A track that ends with ONE_TRACK repeat stays current. Returns
     * false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track stays current under ONE_TRACK, and the cursor does not change. A
        // MANUAL advance moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = currentIndex + 1;
        if (playOrder == PlayOrder.SHUFFLE && items.size() > 1) {
            // Picks one of size-1 slots and shifts picks at or after the current index up by one,
            // so the current track is skipped. With 4 tracks and current 1, nextInt(3) gives 0, 1
            // or 2, which map to 0, 2 or 3. With no current track there is no shift, so the pick
            // lies in 0..size-2. Shuffle always returns true, whatever the repeat mode.
            next = random.nextInt(items.size() - 1);
            if (next >= currentIndex && currentIndex >= 0) {
                next++;
            }
        } else if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays of a playlist. Used by a list screen
     * directly and by a playlist manager on its worker thread, where it can be cancelled.
     */
    public static final class PlaylistBuilder {
        /**
         * PENDING until the first addTracks, then RUNNING, and FINISHED after build. cancel sets
         * CANCELLED at any time. The field is volatile, so a cancel from another thread is seen by
         * the add loop.
         */
        enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public String folder;
        /**
         * Stays empty unless the Context constructor is given an Activity, whose title then fills
         * it.
         */
        public String title = "";
        public String activityClassName;
        public PlaylistMode mode;
        public PlayOrder playOrder;
        public RepeatMode repeatMode;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public String category;
        public String source;
        public String album;
        public String artist;
        public String genre;
        public float volumeMultiplier;
        public boolean useAndroidBuffer;
        public boolean preBufferNextTrack;
        public boolean mono;
        public long dateCreated;
        public int trackCount;
        public int revision;
        /**
         * Filled by addTracks, and also directly by PlaylistLoader.readPlaylist, which bypasses
         * the cancel checks.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile BuilderState state = BuilderState.PENDING;

        public PlaylistBuilder(Context context) {
            // String.valueOf turns a null activity title into "null".
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        /** id is the folder of a playlist built before, as its manager expands it again. */
        public PlaylistBuilder(String id, String title) {
            this.folder = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves the state on, so a cancelled or finished builder keeps its
            // state.
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            // The other three arrays are read at the same index as files, so each must be at least
            // as long as files or the loop throws. Cancellation is checked before each track, and
            // tracks added before a cancel stay in the list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /** Returns null once cancelled. */
        public Playlist build() {
            // Each call copies the current tracks into a new Playlist. A cancel made after an
            // earlier build still makes later calls return null.
            if (isCancelled()) {
                return null;
            }
            state = BuilderState.FINISHED;
            return new Playlist(this);
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage. open reads the
     * file and its timestamp, readPlaylist then builds the playlist; save writes one.
     */
    public static final class PlaylistLoader {
        /**
         * Nothing in this class sets CANCELLED; it comes from outside through the public field.
         * After that, setState never changes it again.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null through the no-argument constructor, which serves loading; save reads every field
         * from it.
         */
        private final Playlist playlist;
        /**
         * Set by open and read by readPlaylist, so open must succeed first.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * On success the state stays RUNNING; readPlaylist sets FINISHED once the playlist is
         * built. A missing file throws from openFileInput with the state left RUNNING.
         */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            FileInputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding save writes. A missing or non-numeric timestamp
                // throws JSONException and fails the load.
                json = new JSONObject(data.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            } finally {
                // The stream is closed on success and on failure alike.
                in.close();
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Only id, tracks and each track's uri and type are required; a missing one fails
                // the load. The other keys fall back to null, an empty string, 0 or false.
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title"));
                builder.activityClassName = json.optString("activityClassName", null);
                builder.author = json.optString("author", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.description = json.optString("description", null);
                builder.link = json.optString("link", null);
                builder.category = json.optString("category", null);
                builder.source = json.optString("source", null);
                builder.album = json.optString("album", null);
                builder.artist = json.optString("artist", null);
                builder.genre = json.optString("genre", null);
                builder.volumeMultiplier = (float) json.optDouble("volumeMultiplier", 0);
                builder.useAndroidBuffer = json.optBoolean("useAndroidBuffer");
                builder.preBufferNextTrack = json.optBoolean("preBufferNextTrack");
                builder.mono = json.optBoolean("mono");
                builder.dateCreated = json.optLong("dateCreated");
                builder.trackCount = json.optInt("trackCount");
                builder.revision = json.optInt("revision");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    // A missing tag reads back as an empty string, not null.
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    item.date = track.optString("date");
                    item.duration = track.optInt("duration");
                    // Added straight to the builder's list, so no cancel check applies here.
                    builder.items.add(item);
                }
                // The builder made above is fresh and never cancelled, so the build that follows
                // cannot return null.
                setState(LoaderState.FINISHED);
                return builder.build();
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist", e);
            } catch (IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier file of the same name.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                JSONObject file = new JSONObject();
                // The current time becomes the timestamp that open later reads back.
                file.put("timestamp", System.currentTimeMillis());
                file.put("id", playlist.id);
                file.put("title", playlist.title);
                // putOpt skips null values, so an unset field is left out and readPlaylist reads
                // it back as null.
                file.putOpt("activityClassName", playlist.activityClassName);
                file.putOpt("author", playlist.author);
                file.putOpt("imageUrl", playlist.imageUrl);
                file.putOpt("description", playlist.description);
                file.putOpt("link", playlist.link);
                file.putOpt("category", playlist.category);
                file.putOpt("source", playlist.source);
                file.putOpt("album", playlist.album);
                file.putOpt("artist", playlist.artist);
                file.putOpt("genre", playlist.genre);
                file.put("volumeMultiplier", playlist.volumeMultiplier);
                file.put("useAndroidBuffer", playlist.useAndroidBuffer);
                file.put("preBufferNextTrack", playlist.preBufferNextTrack);
                file.put("mono", playlist.mono);
                file.put("dateCreated", playlist.dateCreated);
                file.put("trackCount", playlist.trackCount);
                file.put("revision", playlist.revision);
                JSONArray tracks = new JSONArray();
                // The cursor, mode, play order, repeat mode and player state are not saved, so a
                // loaded playlist starts with the defaults.
                for (AudioItem item : playlist.items) {
                    // put with a null value drops the key, so a null track tag comes back from
                    // readPlaylist as an empty string.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("date", item.date).put("duration", item.duration));
                }
                file.put("tracks", tracks);
                // Encoded as UTF-8, the encoding open decodes.
                out.write(file.toString().getBytes("UTF-8"));
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                // Closed whether or not the write succeeded.
                out.close();
            }
        }
    }
}
