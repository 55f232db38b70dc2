package com.mivorio.dev245803.app667300;

/**
 * Passes stream metadata on to the activity and keeps the HTML reported with some statuses.
 */
final class Podcast25713StreamInfoListener implements RemoteTrackInfoTask2.DownloadListener {
	final Podcast25713 owner;
	final AudioItem item;
	
	Podcast25713StreamInfoListener(Podcast25713 podcast25713, AudioItem audioItem) {
		owner = podcast25713;
		item = audioItem;
	}

	@Override
	public final void onMetadataReceived(final StreamMetadata md) {
		owner.showTrackInfoDialog(item, md);
	}

	@Override
	public final void onError(String html, int httpStatus) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml; all other codes are ignored.
		switch (httpStatus) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
