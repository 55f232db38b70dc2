/*
 * Turns a TrackInfo lookup result for one AudioItem into the track-info fields of a Podcast25714,
 * then opens dialog 2. Title and description always come from the item; artist, album and year
 * come from the result.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25714TrackInfoListener implements OnTrackInfoListener {
    final Podcast25714 podcast;
    final AudioItem item;

    Podcast25714TrackInfoListener(Podcast25714 podcast25714, AudioItem audioItem) {
        this.podcast = podcast25714;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.podcast.removeDialog(3);
        this.podcast.removeCurrentDialog();
        this.podcast.trackInfoTitle = this.item.title;
        if (ti != null) {
            this.podcast.trackInfoArtist = ti.artist;
            this.podcast.trackInfoAlbum = ti.album;
            this.podcast.trackInfoYear = ti.year;
        } else {
            this.podcast.trackInfoYear = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoArtist = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.prepareTrackInfoDialog();
        // The flag is set before dialog 2 is shown.
        this.podcast.showingTrackInfo = true;
        this.podcast.suspendTimer();
        this.podcast.showDialog(2);
    }
}
