/*
 * Fills the track info fields of Podcast25720 for one track once its TrackInfo arrives, closes
 * dialog 3 and shows dialog 2. Title and description come from the AudioItem, artist, album and
 * year from the TrackInfo, and the SHOUTcast field stays empty.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25720TrackInfoListener implements OnTrackInfoListener {
        final Podcast25720 owner;
        final AudioItem item;
        
        Podcast25720TrackInfoListener(final Podcast25720 _owner, final AudioItem _item) {
            owner = _owner;
            item = _item;
        }
        
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.beginTrackInfoUpdate();
            owner.trackInfoTitle = item.title;
            // A null TrackInfo leaves artist, album and year as empty strings, and the dialog
            // still opens.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.endTrackInfoUpdate();
            owner.showingTrackInfo = true;
            // Runs after showingTrackInfo is set; Podcast25720BasicTrackInfo applies it before
            // filling the fields instead.
            owner.applyTrackInfoOrientation();
            owner.showDialog(2);
        }
    }
