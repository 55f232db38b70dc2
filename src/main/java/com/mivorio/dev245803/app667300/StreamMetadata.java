package com.mivorio.dev245803.app667300;

/**
 * The status of a SHOUTcast server as its 7.html page gives it: listeners, stream status,
 * bitrate and the title of the song on air.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(new String[] {"0", "0", "0", "0", "0", "0", ""});

    /** Non-zero while the server is online. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    private StreamMetadata(String[] fields) {
        currentListeners = Integer.parseInt(fields[0].trim());
        online = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6];
    }

    /** The shared value standing for no stream data; compare by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads "CurrentListeners,StreamStatus,PeakListeners,MaxListeners,UniqueListeners,Bitrate,
     * SongTitle" out of the page's body. Returns null when the page has another form.
     */
    static StreamMetadata parse(String html) {
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(fields);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
