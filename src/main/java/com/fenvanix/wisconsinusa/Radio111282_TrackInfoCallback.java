/*
 * When a track info lookup finishes, fills radio's track info fields from the item's title and
 * description and the result's artist, album and year, using empty strings when the result is
 * null. It removes dialog 3, clears the pending task and item, sets the scroll position to 0,
 * marks track info as showing and shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111282_TrackInfoCallback implements TrackInfoCallback {

	final Radio111282 radio;

	final AudioItem item;

	Radio111282_TrackInfoCallback(Radio111282 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
