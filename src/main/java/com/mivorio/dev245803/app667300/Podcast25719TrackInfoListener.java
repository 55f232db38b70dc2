package com.mivorio.dev245803.app667300;

final class Podcast25719TrackInfoListener implements OnTrackInfoListener
{
    final Podcast25719 this$0;
    final AudioItem val$item;
    
    Podcast25719TrackInfoListener(final Podcast25719 podcast25719, final AudioItem val$item) {
        this.this$0 = podcast25719;
        this.val$item = val$item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo still opens the dialog, with
     * artist, album and year set to empty strings.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for these items.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
