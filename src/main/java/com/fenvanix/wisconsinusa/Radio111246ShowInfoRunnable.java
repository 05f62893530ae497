/*
 * Fills the activity's track-info fields from the audio item alone, then swaps dialog 3 for dialog
 * 2.
 */
package com.fenvanix.wisconsinusa;

/**
 * Acts like the track info callback with null track info.
 */
final class Radio111246ShowInfoRunnable implements Runnable {
	final Radio111246 radio;
	final AudioItem audioItem;
	
	Radio111246ShowInfoRunnable(Radio111246 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        // Clearing these drops the pending metadata fetch.
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        // Starts the new info at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
