/*
 * Lookup callback that fills the owner's shared track-info fields, with title and description from
 * the item captured at construction and tags from the result, then opens dialog 2.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25718TrackInfoListener implements OnTrackInfoListener {
    final Podcast25718 podcast;
    final AudioItem item;
    
    Podcast25718TrackInfoListener(final Podcast25718 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.setFavoriteTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // A null result, which RemoteTrackInfoTask gives when reading fails, still opens the
        // dialog with empty artist, album and year.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.showFavoritesStatusIcon();
        this.podcast.showingTrackInfo = true;
        // Called after the fields are filled here, unlike BasicTrackInfo.
        this.podcast.updateLockscreenControls();
        this.podcast.showDialog(2);
    }
}
