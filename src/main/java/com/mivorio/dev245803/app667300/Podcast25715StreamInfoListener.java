/*
 * Hands stream metadata for one item to Podcast25715.showTrackInfo and records the source of
 * certain failures.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25715StreamInfoListener implements RemoteTrackInfoTask2.DownloadListener {
	Podcast25715StreamInfoListener(final Podcast25715 podcast, final AudioItem audioItem) {
		super();
		this.item = audioItem;
		this.podcast = podcast;
	}

	final Podcast25715 podcast;
	final AudioItem item;

	@Override
	public final void onMetadataReceived(StreamMetadata metadata) {
		this.podcast.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final java.lang.String source, final int errorCode) {
		// Only the codes -3 and -1 store the source in lastFailedSource; other codes fall out of
		// the switch with no effect.
		switch(errorCode) {
			case -3 :
			case -1 :{
				this.podcast.lastFailedSource = source;
			}
		}
	}
}
