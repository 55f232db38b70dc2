/*
 * Runnable that opens dialog 2 for one captured AudioItem with no looked-up tags: only title and
 * description come from the item, and the other track-info fields are blanked.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25718BasicTrackInfo implements Runnable {
    final Podcast25718 podcast;
    final AudioItem item;
    
    Podcast25718BasicTrackInfo(final Podcast25718 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.setFavoriteTrackInfo();
        // On this screen updateLockscreenControls() runs before the fields are filled, while the
        // listener calls it after them.
        this.podcast.updateLockscreenControls();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.showFavoritesStatusIcon();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
