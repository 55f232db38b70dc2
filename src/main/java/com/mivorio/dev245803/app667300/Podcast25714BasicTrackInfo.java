/*
 * Fills the track-info fields of a Podcast25714 from the AudioItem alone, leaving artist, album,
 * year and shoutcast blank. It then marks track info as showing and opens dialog 2, after closing
 * dialog 3.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25714BasicTrackInfo implements Runnable {
    final Podcast25714 podcast;
    final AudioItem item;

    Podcast25714BasicTrackInfo(Podcast25714 podcast25714, AudioItem audioItem) {
        this.podcast = podcast25714;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then the current dialog, before any field changes.
        this.podcast.removeDialog(3);
        this.podcast.removeCurrentDialog();
        this.podcast.suspendTimer();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
