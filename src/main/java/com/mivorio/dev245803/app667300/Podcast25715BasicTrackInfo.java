/*
 * Shows Podcast25715's track-info dialog 2 for one item using only its title and description,
 * after removing dialog 3.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25715BasicTrackInfo implements Runnable {
	Podcast25715BasicTrackInfo(final Podcast25715 podcast, final AudioItem audioItem) {
		super();
		this.item = audioItem;
		this.podcast = podcast;
	}

	final Podcast25715 podcast;
	final AudioItem item;

	/**
	 * This fills the same fields as Podcast25715TrackInfoListener, but with artist, album and year always
	 * empty.
	 */
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.resetTrackInfo();
		// Called here before the fields are set, whereas Podcast25715TrackInfoListener calls
		// prepareTrackInfo after refreshTrackInfo.
		this.podcast.prepareTrackInfo();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		// May be null, because AudioItem keeps no empty description.
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.refreshTrackInfo();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
