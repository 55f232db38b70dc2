package com.mivorio.dev245803.app667300;

// shows the track info dialog with only the audio item's title and description
final class Podcast25713BasicTrackInfo implements Runnable {
	final Podcast25713 owner;
	final AudioItem item;
	
	Podcast25713BasicTrackInfo(Podcast25713 podcast25713, AudioItem audioItem) {
		owner = podcast25713;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed first. With no tag data, only the item's title and description are
		// filled, and the other fields are blank.
		owner.removeDialog(3);
		Podcast25713.clearTrackInfoState(owner);
		Podcast25713.refreshTrackInfoDisplay(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast25713.updateTrackInfoViews(owner);
		// display the info
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
