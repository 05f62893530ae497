/*
 * Shows track info for the item without any lookup result. Title and description come from the
 * item, while artist, album, year and Shoutcast are blank. It removes dialog 3, clears the pending
 * task and item, resets the scroll position and shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class TrackInfoFallback implements Runnable {

	final Radio111282 radio;

	final AudioItem item;

	TrackInfoFallback(Radio111282 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
