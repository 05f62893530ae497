/*
 * Fills the Radio111257 track-info fields from an audio item's own title and description, blanking
 * artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

/**
 * A {@link Runnable} for displaying generic track information.
 * 
 */
final class Radio111257_ShowTrackInfoRunnable implements Runnable {

	private final Radio111257 radio;
	private final AudioItem item;

	Radio111257_ShowTrackInfoRunnable(Radio111257 theRadio, 
			AudioItem item) {
		this.radio = theRadio;
        this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        // The scroll position resets to zero so each newly shown item opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true; 
		radio.showDialog(2);
	}
}
