package com.mivorio.dev245803.app667300;

final class Podcast25715BasicTrackInfo implements Runnable {
	Podcast25715BasicTrackInfo(final Podcast25715 podcast, final AudioItem audioItem) {
		super();
		this.item = audioItem;
		this.this$0 = podcast;
	}

	final Podcast25715 this$0;
	final AudioItem item;

	/**
	 * This fills the same fields as Podcast25715TrackInfoListener, but with artist, album and year always
	 * empty.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.prepareTrackInfo();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.refreshTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
