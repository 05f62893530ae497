/*
 * Shows the track info the audio item already holds, without any fetched data: it removes dialog
 * 3, clears the activity's fetch fields, sets title and description from the item, blanks the
 * other fields, and shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

/**
 * Displays the basic track data that the audio item already holds. 
 */
final class TrackInfoFallbackRunnable 
implements Runnable {
	
	final Radio111280 radio;
	final AudioItem audioItem;
	
	TrackInfoFallbackRunnable(Radio111280 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast are set to empty strings so no values from an earlier
		// item show through.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";  
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
