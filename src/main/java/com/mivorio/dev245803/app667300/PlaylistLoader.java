/*
 * Declares a loader that turns a byte stream, with its URL, ranges, base file info and MIME type,
 * into a LoadResult holding audio items, playlist info and a completeness flag.
 */
package com.mivorio.dev245803.app667300;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface PlaylistLoader {
    LoadResult parseStream(ByteArrayInputStream data, String dataSchemeSpecificPart, String ranges, String url, AudioItem.BaseInfo baseModifiableFileInfo, String mimeType);
    void close();
    List<String> getNames();
    boolean isComplete();

    final class LoadResult {
        public List<AudioItem> items;
        public PlaylistInfo info;
        public boolean complete;
    }
}
