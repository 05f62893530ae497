/*
 * Shows the track info dialog from the item alone. It clears the pending lookup, takes title and
 * description from the item, blanks the other fields, then shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111272_ShowTrackInfoRunnable implements Runnable {
	
	final Radio111272 radio;
	final AudioItem item;

	Radio111272_ShowTrackInfoRunnable(Radio111272 r9, AudioItem audioItem) {
		this.radio = r9;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Cleared as in Radio111272_TrackInfoCallback, so either end of a lookup leaves the same
		// state.
		this.radio.infoTask = null;
		this.radio.pendingInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
