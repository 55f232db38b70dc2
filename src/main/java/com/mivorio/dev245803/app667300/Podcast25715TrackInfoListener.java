/*
 * Fills Podcast25715's track-info fields for one item and shows dialog 2 in place of dialog 3. The
 * title and description come from the item, and artist, album and year come from the tags.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25715TrackInfoListener implements OnTrackInfoListener {
	Podcast25715TrackInfoListener(final Podcast25715 podcast, final AudioItem audioItem) {
		super();
		this.item = audioItem;
		this.podcast = podcast;
	}

	final Podcast25715 podcast;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.resetTrackInfo();
		this.podcast.trackInfoTitle = this.item.title;
		// When no tags could be read, the three tag fields are set to empty strings, so only the
		// item's own fields carry text.
		if(trackInfo != null) {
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
