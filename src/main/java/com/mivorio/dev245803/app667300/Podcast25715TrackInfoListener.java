package com.mivorio.dev245803.app667300;

final class Podcast25715TrackInfoListener implements OnTrackInfoListener {
	Podcast25715TrackInfoListener(final Podcast25715 podcast, final AudioItem audioItem) {
		super();
		this.item = audioItem;
		this.this$0 = podcast;
	}

	final Podcast25715 this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year are set to empty strings. The title and
		// description always come from the item.
		if(trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.refreshTrackInfo();
		// The flag is set before showDialog so the dialog sees the track-info state.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfo();
		this.this$0.showDialog(2);
	}
}
