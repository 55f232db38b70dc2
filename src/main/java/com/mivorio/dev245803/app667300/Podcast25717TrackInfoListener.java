/*
 * Lookup callback that writes the result into the owner's shared track-info fields, taking title
 * and description from the item captured at construction, then opens dialog 2.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25717TrackInfoListener implements OnTrackInfoListener {
    final Podcast25717 outer;
    final AudioItem track;

    
    Podcast25717TrackInfoListener(final Podcast25717 podcast, final AudioItem audioItem) {
        this.outer = podcast;
        this.track = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.track.title;
        // RemoteTrackInfoTask delivers null when the tags cannot be read; the dialog still opens,
        // with artist, album and year empty.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.track.description;
        this.outer.refreshTrackInfo();
        // Set before showDialog(2), so the flag is already true while the dialog is built.
        this.outer.showingTrackInfo = true;
        // Here prepareTrackInfo() comes after refreshTrackInfo() and the flag, the reverse of
        // BasicTrackInfo.
        this.outer.prepareTrackInfo();
        this.outer.showDialog(2);
    }

}
