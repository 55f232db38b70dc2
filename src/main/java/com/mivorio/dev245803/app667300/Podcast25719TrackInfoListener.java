/*
 * Fills the track info fields of Podcast25719 for one track once its TrackInfo arrives, then shows
 * dialog 2 after removing dialog 3. Title and description come from the AudioItem, and artist,
 * album and year come from the TrackInfo when there is one. prepareTrackInfo runs after
 * refreshTrackInfo and the showingTrackInfo flag, the reverse of Podcast25719BasicTrackInfo.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25719TrackInfoListener implements OnTrackInfoListener
{
    final Podcast25719 podcast;
    final AudioItem item;
    
    Podcast25719TrackInfoListener(final Podcast25719 podcast25719, final AudioItem item) {
        this.podcast = podcast25719;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // A null TrackInfo gives empty strings for artist, album and year, and the dialog still
        // opens.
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
        this.podcast.refreshTrackInfo();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfo();
        this.podcast.showDialog(2);
    }
}
