package com.mivorio.dev245803.app667300;

final class Podcast25719BasicTrackInfo implements Runnable
{
    final Podcast25719 podcast;
    final AudioItem item;
    
    Podcast25719BasicTrackInfo(final Podcast25719 podcast25719, final AudioItem item) {
        this.podcast = podcast25719;
        this.item = item;
    }
    
    /**
     * Sets the same fields as onTrackInfo with null info. Here prepareTrackInfo() runs before the fields
     * are set instead of after refreshTrackInfo().
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.prepareTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfo();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
