/*
 * Shows the track info dialog of Podcast25720 for one track with only what the AudioItem holds:
 * title and description, with artist, album, year and the SHOUTcast line left empty. The fields
 * are written between beginTrackInfoUpdate and endTrackInfoUpdate, and showingTrackInfo is set
 * before showDialog(2).
 */
package com.mivorio.dev245803.app667300;

final class Podcast25720BasicTrackInfo implements Runnable {
        final Podcast25720 owner;
        final AudioItem item;
        
        Podcast25720BasicTrackInfo(final Podcast25720 _owner, final AudioItem _item) {
            owner = _owner;
            item = _item;
        }
        
        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.beginTrackInfoUpdate();
            // Applied here before the fields are set, whereas Podcast25720TrackInfoListener
            // applies it after endTrackInfoUpdate.
            owner.applyTrackInfoOrientation();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.endTrackInfoUpdate();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
