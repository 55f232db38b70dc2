/*
 * Fills Podcast25713's track-info fields for one item, with artist, album and year from the tags
 * when they were read, then removes dialog 3 and shows dialog 2. Podcast25713's static helpers run
 * in a fixed order: clearTrackInfoState before the fields are written, updateTrackInfoViews after
 * them, and refreshTrackInfoDisplay once showingTrackInfo is set.
 */
package com.mivorio.dev245803.app667300;

/**
 * Shows the track info dialog once the track info is available.
 */
final class Podcast25713TrackInfoListener implements OnTrackInfoListener {
	final Podcast25713 owner;
	final AudioItem item;
	
	Podcast25713TrackInfoListener(Podcast25713 podcast25713, AudioItem audioItem) {
		owner = podcast25713;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo infoFromTags) {
		owner.removeDialog(3);
		Podcast25713.clearTrackInfoState(owner);
		// save track info fields
		owner.trackInfoTitle = item.title;
		// A null result leaves the three tag fields as empty strings.
		if (null != infoFromTags) {
			owner.trackInfoArtist = infoFromTags.artist;
			owner.trackInfoAlbum = infoFromTags.album;
			owner.trackInfoYear = infoFromTags.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast25713.updateTrackInfoViews(owner);
		// show the dialog
		owner.showingTrackInfo = true;
		Podcast25713.refreshTrackInfoDisplay(owner);
		owner.showDialog(2);
	}
}
